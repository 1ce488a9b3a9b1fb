package games.my.mrgs;

/**
 * The core's settings: the app's id and secret on the game's server, and that server's address.
 */
public final class MRGServiceParams {
  private final String appId;
  private final String appSecret;
  private String serverUrl;

  private MRGServiceParams(String appId, String appSecret) {
    this.appId = appId;
    this.appSecret = appSecret;
  }

  public static MRGServiceParams init(String appId, String appSecret) {
    return new MRGServiceParams(appId, appSecret);
  }

  public String getAppId() {
    return appId;
  }

  public String getAppSecret() {
    return appSecret;
  }

  /** The game server's address, e.g. "https://host:port" (no trailing slash). */
  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public String getServerUrl() {
    return serverUrl;
  }
}
