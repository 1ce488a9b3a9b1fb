/*
 * Runs the showcase module's lifecycle. init creates the diagnostic entry, stores the MRGSShowcase
 * singleton, and registers this module as the transfer delegate for two request names. The first
 * onAppStart triggers a single content load. Upload callbacks are filtered down to showcase
 * requests: a success is parsed and its response object is passed to the showcase, and a failure
 * is forwarded as a request failure. Config updates are passed straight through, which requires
 * init to have run first.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;

import java.util.Map;

import org.json.JSONObject;

final class MRGSShowcaseModule extends MRGSLifecycleModule
    implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

  /**
   * Set in init. onConfigUpdated uses it without a null check, so init must have run before any
   * config update arrives.
   */
  private MRGSShowcaseImpl showcase;
  /**
   * Makes sure content loads only once per module instance, even if onAppStart is called again.
   */
  private boolean onAppStartCalled = false;

  @Override
  public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                      @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                      @NonNull Map<String, JSONObject> jsonParams) {
    // Called for its effect only; the returned info object is not used.
    MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
    // The cast requires the singleton to be an MRGSShowcaseImpl; any other type throws
    // ClassCastException.
    showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();

    MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
    // Both request names send their results to this module's uploadFinished and uploadFailed.
    serviceImpl.registerTransferManagerDelegate("iuas_check_campaign", this);
    serviceImpl.registerTransferManagerDelegate("iuas_test_campaign", this);
    return true;
  }

  @NonNull
  @Override
  public String getName() {
    return MRGSModules.SHOWCASE.moduleName;
  }

  @NonNull
  @Override
  public String getVersion() {
    return "6.38.2";
  }

  @NonNull
  @Override
  public String getBuild() {
    return String.valueOf(11441);
  }

  @NonNull
  @Override
  public String getVersionString() {
    return getVersion() + ":" + getBuild();
  }

  @Override
  public void onAppStart(@NonNull Activity activity) {
    if (showcase != null && !onAppStartCalled) {
      showcase.loadContent(false);
      onAppStartCalled = true;
    }
  }

  @Override
  public void uploadFinished(@NonNull String dataString, @Nullable MRGSMap info) {
    // Results for other requests are ignored. Only an info map carrying a showcase entry under
    // SENDING_PARAMS is handled.
    if (isShowcaseRequest(info)) {
      final JSONObject json;
      try {
        json = new JSONObject(dataString);
      } catch (Exception e) {
        // Parse errors go through uploadFailed with null post data, so they reach
        // showcase.onRequestFailure by the same path as transfer failures.
        uploadFailed(null, "failed to parse json, cause: " + e.getMessage(), info);
        return;
      }

      // A body of {"response":{...}} passes the inner object on. A body of {"error":1} has no
      // response object and is reported as a failure.
      final JSONObject response = json.optJSONObject("response");
      if (response == null) {
        uploadFailed(null, "no 'response' in " + dataString, info);
        return;
      }
      if (showcase != null) {
        showcase.processContentCheck(response);
      }
    }
  }

  @Override
  public void uploadFailed(@Nullable MRGSMap postData, String error, @Nullable MRGSMap info) {
    if (isShowcaseRequest(info) && showcase != null) {
      showcase.onRequestFailure(postData, error, info);
    }
  }

  private boolean isShowcaseRequest(@Nullable MRGSMap info) {
    // Looks up the path SENDING_PARAMS then showcase. A null info map or a missing key both count
    // as not a showcase request.
    return info != null && info.getFromPath("SENDING_PARAMS", "showcase") != null;
  }

  @Override
  public void onConfigUpdated(@NonNull MRGSConfig mrgsConfig) {
    showcase.onConfigUpdated(mrgsConfig);
  }
}
