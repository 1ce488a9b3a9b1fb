package games.my.mrgs;

import games.my.mrgs.internal.MRGSApplicationImpl;

public abstract class MRGSApplication {

  public static MRGSApplication getInstance() {
    return MRGSApplicationImpl.getInstance();
  }

  /** The app's id on the game server, as given at the core's start. */
  public abstract String getAppId();

  /** The app's version name. */
  public abstract String getApplicationVersion();

  /** The app's version code. */
  public abstract String getApplicationBuild();
}
