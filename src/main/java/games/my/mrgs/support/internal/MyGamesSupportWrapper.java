package games.my.mrgs.support.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.MRGSMyGamesSupport;

/**
 * Forwards every call to the support the module built, so callers may hold this object before it
 * exists.
 */
public final class MyGamesSupportWrapper extends MRGSMyGamesSupport {
  volatile MyGamesSupport base;

  public MyGamesSupportWrapper() {
    super();
  }

  void setBase(MyGamesSupport base) {
    this.base = base;
  }

  void clickOnNotification(MRGSMap notificationInfo) {
    base.clickOnNotification(notificationInfo);
  }

  void setUserId(@Nullable String userId) {
    base.setUserId(userId);
  }
}
