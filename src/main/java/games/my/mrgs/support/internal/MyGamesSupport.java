package games.my.mrgs.support.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.support.MRGSMyGamesSupportParams;

/**
 * The support: opens the ticket of a tapped support notification and keeps the current user.
 */
public final class MyGamesSupport {
  private final Context context;
  volatile String userId;

  MyGamesSupport(Context context, String appId, MRGSHost host, MRGServiceParams serviceParams,
                 @Nullable MRGSMyGamesSupportParams params) {
    this.context = context.getApplicationContext();
  }

  /**
   * Opens the ticket url that the notification holds under "url".
   */
  void clickOnNotification(MRGSMap notificationInfo) {
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(notificationInfo.get("url"))));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      MRGSLog.error("MyGamesSupport couldn't open ticket url", e);
    }
  }

  void setUserId(@Nullable String userId) {
    this.userId = userId;
  }

  /**
   * The server's reply (or error) to a profile deletion or its cancel.
   */
  public void onProfileReply(String action, @Nullable String reply, @Nullable String error) {
    if (error != null) {
      MRGSLog.error("MyGamesSupport " + action + " failed: " + error);
    } else {
      MRGSLog.vp("MyGamesSupport " + action + " reply: " + reply);
    }
  }
}
