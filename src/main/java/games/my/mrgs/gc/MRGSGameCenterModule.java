/*
 * Plugs the game center into the service's module lifecycle and transfer system. init reads the
 * module settings, creates the MRGSGameCenter with the application context, and registers this
 * object as a transfer delegate under a name that depends on test mode. Each activity start asks
 * the data provider to load data. Transfer results go back to the provider: the parsed "response"
 * map of a finished upload goes to proceedData, and a failure goes to dataLoadingError.
 */
package games.my.mrgs.gc;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGameCenterModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

  private MRGSGameCenter gameCenter;

  @Override
  public boolean init(MRGService mrgService, MRGServiceParams mrgServiceParams,
                      Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
                      Map<String, JSONObject> jsonParams) {
    MRGSIntegrationCheck.getDiagnosticInfo(GCDiagnostic.class);
    MRGSGameCenterParams gcParams = GCUtils.findParams(params, jsonParams);
    // Test mode is off when no settings were found.
    boolean isTestMode = gcParams != null && gcParams.isTestMode();
    gameCenter = new MRGSGameCenter(MRGService.getAppContext(), isTestMode);
    ((MRGServiceImpl) mrgService).registerTransferManagerDelegate(isTestMode?"iuas_test_gamecenter" : "iuas_get_gamecenter", this);
    return true;
  }

  @Override
  public String getName() {
    return MRGSModules.GAME_CENTER.moduleName;
  }

  @Override
  public String getVersion() {
    return "6.38.2";
  }

  @Override
  public String getBuild() {
    return String.valueOf(11441);
  }

  @Override
  public String getVersionString() {
    // Joins version and build with a colon, for example "6.38.2:11441".
    return getVersion() + ":" + getBuild();
  }

  @Override
  public void onStart(Activity activity) {
    // Runs on every activity start, not only the first.
    gameCenter.getDataProvider().loadData(false);
  }

  @Override
  public void uploadFinished(String tag, MRGSMap transfer) {
    // The result is read from the tag string, parsed as JSON; the transfer map is not used.
    // Nothing happens unless the parsed tag has a "response" entry that is itself a map.
    MRGSMap parsed = MRGSJson.mapWithString(tag);
    if (parsed != null && parsed.containsKey("response") && gameCenter != null) {
      if (parsed.get("response") instanceof MRGSMap) {
          gameCenter.getDataProvider().proceedData((MRGSMap) parsed.get("response"));
      }
    }

  }

  @Override
  public void uploadFailed(MRGSMap params, String tag, MRGSMap transfer) {
    MRGSLog.error("MRGSGameCenterModule.uploadFailed error = " + tag);
    if (gameCenter != null) {
      gameCenter.getDataProvider().dataLoadingError();
    }
  }
}
