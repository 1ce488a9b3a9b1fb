package games.my.mrgs.internal.bus;

import games.my.mrgs.MRGSLog;

/**
 * Hands news between the core's parts.
 */
public final class CoreDispatcher {
  private static volatile String firebasePushToken;

  private CoreDispatcher() {
  }

  /** The push token Firebase gave; kept for the core (getFirebasePushToken). */
  public static void dispatchFirebasePushToken(String token) {
    MRGSLog.d("CoreDispatcher#dispatchFirebasePushToken: " + token);
    firebasePushToken = token;
  }

  public static String getFirebasePushToken() {
    return firebasePushToken;
  }
}
