package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.users.UserChangeListener;

/**
 * The game's current user.
 */
public final class MRGSUsers {
  private static volatile MRGSUsers instance;
  private volatile String currentUserId;

  private MRGSUsers() {
  }

  public static MRGSUsers getInstance() {
    if (instance == null) {
      synchronized (MRGSUsers.class) {
        if (instance == null) {
          instance = new MRGSUsers();
        }
      }
    }
    return instance;
  }

  public String getCurrentUserId() {
    return currentUserId;
  }

  /** Sets the current user (null when none) and tells the modules that listen when it changes. */
  public void setCurrentUserId(String userId) {
    if (userId == null ? currentUserId == null : userId.equals(currentUserId)) {
      return;
    }
    currentUserId = userId;
    for (UserChangeListener listener : MRGServiceImpl.getInstance().getModules(UserChangeListener.class)) {
      listener.onUserChanged(userId);
    }
  }
}
