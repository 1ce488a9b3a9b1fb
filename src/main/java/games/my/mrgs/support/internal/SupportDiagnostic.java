/*
 * Reports the support module's integration state as text. setParams records the module params, and
 * getIntegrationResult prints whether any were set.
 */
package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.support.MRGSMyGamesSupportParams;

public final class SupportDiagnostic extends DiagnosticInfo {
  private MRGSMyGamesSupportParams params;

  private SupportDiagnostic() {
    super();
  }

  void setParams(@Nullable MRGSMyGamesSupportParams params) {
    this.params = params;
  }

  @Override
  @NonNull
  public String getIntegrationResult() {
    // isEnabled always prints true; hasParams goes false again after setParams(null).
    return "MRGSMyGamesSupport{"
        + "\n\tisEnabled: " + true
        + "\n\thasParams: " + (params != null)
        + "\n}";
  }
}
