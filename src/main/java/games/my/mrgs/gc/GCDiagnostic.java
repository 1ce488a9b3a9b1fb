package games.my.mrgs.gc;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GCDiagnostic extends DiagnosticInfo {

  private GCDiagnostic() {
    super();
  }

  @Override
  @NonNull
  public String getIntegrationResult() {
    // Made when the module starts, so it is enabled.
    return "MRGSGameCenter{"
        + "\n\tisEnabled: " + true
        + "\n}";
  }
}
