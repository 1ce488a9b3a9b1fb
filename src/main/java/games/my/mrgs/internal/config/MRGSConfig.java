package games.my.mrgs.internal.config;

import org.json.JSONObject;

/**
 * The JSON config given at the core's start: module name to that module's JSON object.
 */
public final class MRGSConfig {
  private final JSONObject json;

  public MRGSConfig(JSONObject json) {
    this.json = json != null ? json : new JSONObject();
  }

  /** The JSON object of a module (MRGSModules.moduleName), or null. */
  public JSONObject getModuleConfig(String moduleName) {
    return json.optJSONObject(moduleName);
  }
}
