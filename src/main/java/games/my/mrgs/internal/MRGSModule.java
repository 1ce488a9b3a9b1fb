package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module the core loads by name (MRGSModules) at its start. Needs a no-arg constructor.
 */
public interface MRGSModule {
  String getName();

  String getVersion();

  String getBuild();

  String getVersionString();

  /**
   * Called once at the core's start with its settings, the params the game handed (by class) and
   * the JSON config (by module name). Returns whether the module is ready; one that isn't is dropped.
   */
  boolean init(MRGService service, MRGServiceParams params,
               Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
               Map<String, JSONObject> jsonParams);
}
