/*
 * Builds the diagnostic text for the OEG integration. It always reports the integration as
 * enabled, and takes the initialized state from a public field that starts as false.
 */
package games.my.mrgs.oeg.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class MRGSOEGDiagnosticInfo extends DiagnosticInfo {
  public boolean initialized = false;

  private MRGSOEGDiagnosticInfo() {
    super();
  }

  @Override
  @NonNull
  public String getIntegrationResult() {
    return "MRGSOEG{"
        + "\n\tisEnabled: " + true
        + "\n\tisInitialized: " + initialized
        + "\n}";
  }
}
