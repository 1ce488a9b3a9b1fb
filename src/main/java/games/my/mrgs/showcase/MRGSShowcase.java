package games.my.mrgs.showcase;

import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * Entry point for the showcase.
 */
public abstract class MRGSShowcase {
  private static volatile MRGSShowcase instance;

  /**
   * Lazily creates the single instance, always an MRGSShowcaseImpl.
   */
  public static MRGSShowcase getInstance() {
    if (instance == null) {
      synchronized (MRGSShowcase.class) {
        if (instance == null) {
          instance = new MRGSShowcaseImpl();
        }
      }
    }
    return instance;
  }
}
