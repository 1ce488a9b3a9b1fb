package games.my.mrgs.gc;

import games.my.mrgs.MRGSModuleParams;

/**
 * The game center's start settings; in test mode it asks the server for its test data.
 */
@Deprecated
public final class MRGSGameCenterParams extends MRGSModuleParams {
  private boolean testMode;

  private MRGSGameCenterParams() {
  }

  public static MRGSGameCenterParams init() {
    return new MRGSGameCenterParams();
  }

  public void setTestMode(boolean testMode) {
    this.testMode = testMode;
  }

  public boolean isTestMode() {
    return testMode;
  }
}
