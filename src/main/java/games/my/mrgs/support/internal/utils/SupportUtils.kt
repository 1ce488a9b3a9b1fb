package games.my.mrgs.support.internal.utils

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.support.MRGSMyGamesSupportParams
import org.json.JSONObject

/**
 * Explicitly supplied params take precedence over the JSON config. Returns null when neither holds
 * a support entry.
 */
fun findMyGamesSupportParams(
    params: Map<Class<out MRGSModuleParams>, MRGSModuleParams>,
    jsonParams: Map<String, JSONObject>
): MRGSMyGamesSupportParams? {
    params[MRGSMyGamesSupportParams::class.java]?.let { return it as MRGSMyGamesSupportParams }
    return jsonParams[MRGSModules.MY_GAMES_SUPPORT.moduleName]?.let { MRGSMyGamesSupportParams.init() }
}
