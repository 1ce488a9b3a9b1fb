package games.my.mrgs.internal;

/**
 * The modules the core loads, by JSON name and class name (a class not in the build is skipped).
 */
public enum MRGSModules {
  GAME_CENTER("MRGSGameCenter", "games.my.mrgs.gc.MRGSGameCenterModule"),
  NOTIFICATIONS("MRGSNotifications", "games.my.mrgs.notifications.internal.MRGSNotificationsModule"),
  OEG("MRGSOEG", "games.my.mrgs.oeg.internal.MRGSOEGModule"),
  SHOWCASE("MRGSShowcase", "games.my.mrgs.showcase.internal.MRGSShowcaseModule"),
  MY_GAMES_SUPPORT("MRGSMyGamesSupport", "games.my.mrgs.support.internal.MRGSMyGamesSupportModule");

  public final String moduleName;
  public final String className;

  MRGSModules(String moduleName, String className) {
    this.moduleName = moduleName;
    this.className = className;
  }
}
