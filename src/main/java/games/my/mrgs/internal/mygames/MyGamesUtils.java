package games.my.mrgs.internal.mygames;

public final class MyGamesUtils {
  private MyGamesUtils() {
  }

  /** The user's MY.GAMES account id; no account sign-in is part of this build, so none. */
  public static String retrieveUserId() {
    return null;
  }
}
