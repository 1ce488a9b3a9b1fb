/*
 * Resolves the module settings. An MRGSGameCenterParams object in the typed map wins; otherwise
 * one is built from the "MRGSGameCenter" JSON block. The result is null when neither is present.
 */
package games.my.mrgs.gc;

import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

@Deprecated
final class GCUtils {
  private static final String J_GAME_CENTER = "MRGSGameCenter";
  private static final String J_GAME_CENTER_TEST_MODE = "testMode";

  private GCUtils() {

  }

  public static MRGSGameCenterParams findParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
                                                Map<String, JSONObject> jsonParams) {
    if (params.containsKey(MRGSGameCenterParams.class)) return (MRGSGameCenterParams) params.get(MRGSGameCenterParams.class);
    return parseGameCenter(jsonParams.get(J_GAME_CENTER));
  }

  static MRGSGameCenterParams parseGameCenter(JSONObject moduleJson) {
    if (moduleJson != null) {
      MRGSGameCenterParams params = MRGSGameCenterParams.init();
      // optBoolean falls back to false when the key is absent or its value cannot be read as a
      // boolean.
      params.setTestMode(moduleJson.optBoolean(J_GAME_CENTER_TEST_MODE, false));
      return params;
    }
    return null;
  }
}
