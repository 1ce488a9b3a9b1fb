/*
 * Gives the showcase's integration report, a fixed text in which isEnabled is always true.
 */
package games.my.mrgs.showcase.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class ShowcaseDiagnostic extends DiagnosticInfo {

  private ShowcaseDiagnostic() {
    super();
  }

  @Override
  @NonNull
  public String getIntegrationResult() {
    // No state is read, so every call returns "MRGSShowcase{\n\tisEnabled: true\n}".
    return "MRGSShowcase{"
        + "\n\tisEnabled: " + true
        + "\n}";
  }
}
