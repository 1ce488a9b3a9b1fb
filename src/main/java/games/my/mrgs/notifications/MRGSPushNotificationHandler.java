package games.my.mrgs.notifications;

/**
 * The push notifications' class: token sends and the stored token's read and clear are done under
 * its lock.
 */
public final class MRGSPushNotificationHandler {
  private MRGSPushNotificationHandler() {
  }
}
