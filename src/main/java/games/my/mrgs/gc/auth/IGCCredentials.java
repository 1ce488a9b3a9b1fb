package games.my.mrgs.gc.auth;

/**
 * The player's game center credentials, kept encrypted in the game center folder.
 */
@Deprecated
public interface IGCCredentials {
  void setToken(String token);

  void setUserId(String userId);

  String getToken();

  String getUserId();

  void setSocial(String social);

  String getSocial();

  void save();

  void restore();

  void reset();

  boolean hasAny();
}
