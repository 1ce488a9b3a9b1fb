package games.my.mrgs.internal.config;

public final class MRGSRemoteConfig {
  private MRGSRemoteConfig() {
  }

  /** A module that wants the config: the core hands it over after the modules' init. */
  public interface OnUpdateConfigListener {
    void onConfigUpdated(MRGSConfig config);
  }
}
