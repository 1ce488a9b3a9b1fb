package games.my.mrgs.internal.users;

/** A module told when MRGSUsers' current user changes. */
public interface UserChangeListener {
  void onUserChanged(String userId);
}
