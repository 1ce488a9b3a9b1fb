package games.my.mrgs.internal.bus;

import games.my.mrgs.MRGSLog;

/**
 * Hands news between the core's parts.
 */
public final class CoreDispatcher {
  private CoreDispatcher() {
  }

  /** The push token Firebase gave; no part of this build takes it further, so it is logged. */
  public static void dispatchFirebasePushToken(String token) {
    MRGSLog.d("CoreDispatcher#dispatchFirebasePushToken: " + token);
  }
}
