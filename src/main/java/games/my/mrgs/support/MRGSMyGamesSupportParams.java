package games.my.mrgs.support;

import games.my.mrgs.MRGSModuleParams;

/**
 * Support settings handed to the core at start; the JSON config's support entry gives the same.
 */
public final class MRGSMyGamesSupportParams extends MRGSModuleParams {
  private MRGSMyGamesSupportParams() {
    super();
  }

  public static MRGSMyGamesSupportParams init() {
    return new MRGSMyGamesSupportParams();
  }
}
