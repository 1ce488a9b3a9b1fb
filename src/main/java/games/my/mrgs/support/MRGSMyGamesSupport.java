package games.my.mrgs.support;

import games.my.mrgs.support.internal.MyGamesSupportWrapper;

/**
 * Entry point for the support; the module sets the working support into the instance.
 */
public abstract class MRGSMyGamesSupport {
  private static volatile MRGSMyGamesSupport instance;

  /**
   * Lazily creates the single instance, always a MyGamesSupportWrapper.
   */
  public static MRGSMyGamesSupport getInstance() {
    if (instance == null) {
      synchronized (MRGSMyGamesSupport.class) {
        if (instance == null) {
          instance = new MyGamesSupportWrapper();
        }
      }
    }
    return instance;
  }
}
