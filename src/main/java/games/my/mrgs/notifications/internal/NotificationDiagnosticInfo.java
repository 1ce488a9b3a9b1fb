/*
 * Reports whether the notifications module has sent a push token, as the text the integration
 * check collects.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class NotificationDiagnosticInfo extends DiagnosticInfo {
  /**
   * False until sendPushTokenToServer runs, and nothing in the class sets it back.
   */
  private boolean pushTokenSent = false;

  private NotificationDiagnosticInfo() {
    super();
  }

  /** Records that a push token was sent to the server. */
  public void sendPushTokenToServer() {
    pushTokenSent = true;
  }

  @Override
  @NonNull
  public String getIntegrationResult() {
    // Before any send this reads "MRGSNotifications{\n\tisEnabled: true\n\tpushTokenSent:
    // false\n}".
    return "MRGSNotifications{"
        + "\n\tisEnabled: " + true
        + "\n\tpushTokenSent: " + pushTokenSent
        + "\n}";
  }
}
