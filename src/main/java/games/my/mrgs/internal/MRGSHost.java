package games.my.mrgs.internal;

/**
 * The game server's address, from MRGServiceParams.setServerUrl.
 */
public final class MRGSHost {
  private final String baseUrl;

  public MRGSHost(String serverUrl) {
    this.baseUrl = serverUrl;
  }

  /** The url of an app's endpoint: server address, then "/" + appId, then path (e.g. "/oeg/user/check"). */
  public String makeEndpoint(String appId, String path) {
    return baseUrl + "/" + appId + path;
  }
}
