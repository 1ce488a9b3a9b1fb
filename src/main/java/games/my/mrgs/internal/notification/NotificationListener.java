package games.my.mrgs.internal.notification;

import games.my.mrgs.MRGSMap;

/** A module told of a notification the user opened, with its payload. */
public interface NotificationListener {
  void onNotificationClicked(MRGSMap notificationInfo);
}
