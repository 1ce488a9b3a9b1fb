/*
 * Wires the support feature into the service. init resolves the support params, builds one
 * MyGamesSupport, installs it into the MRGSMyGamesSupport wrapper singleton, and registers the
 * delete-profile and cancel-deletion handlers under two request names each. Notification clicks
 * are forwarded to the wrapper only when the ref is "support" and a non-null url is present. User
 * changes pass the new id, possibly null, to the wrapper.
 */
package games.my.mrgs.support.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;
import games.my.mrgs.support.internal.utils.SupportUtilsKt;

import java.util.Map;

import org.json.JSONObject;

final class MRGSMyGamesSupportModule extends MRGSLifecycleModule implements MRGSModule, UserChangeListener, NotificationListener {

  /**
   * The notification's ref field must equal this value for a click to be handled here.
   */
  private static final String NOTIFICATION_NAME = "support";

  MRGSMyGamesSupportModule() {
    super();
  }

  @Override
  public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                      @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                      @NonNull Map<String, JSONObject> jsonParams) {

    MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class);

    final MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
    final Context context = serviceImpl.getContext();
    final String appId = MRGSApplication.getInstance().getAppId();
    final MRGSHost host = serviceImpl.getHost();
    // Resolved from either the typed module params or the JSON params. The result is also stored
    // in the diagnostic info on the next line.
    final MRGSMyGamesSupportParams supportParams = SupportUtilsKt.findMyGamesSupportParams(moduleParams, jsonParams);
    MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class).setParams(supportParams);

    // This single instance is shared by the wrapper and by both handlers below. Profile deletion
    // results therefore act on the same object that callers reach through MRGSMyGamesSupport.
    final MyGamesSupport support = new MyGamesSupport(context, appId, host, params, supportParams);

    ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).setBase(support);
    final DeleteProfileHandler deleteProfileHandler = new DeleteProfileHandler(support);
    // Both names map to the same handler object, so results under either name are handled
    // identically.
    serviceImpl.registerTransferManagerDelegate("support_deleteProfile", deleteProfileHandler);
    serviceImpl.registerTransferManagerDelegate("deleteProfile", deleteProfileHandler);

    final CancelProfileDeletionHandler cancelProfileDeletionHandler =
        new CancelProfileDeletionHandler(support);

    // Like the deletion handler, the cancel handler is registered under a prefixed name and a
    // plain name.
    serviceImpl.registerTransferManagerDelegate("support_cancelProfileDeletion", cancelProfileDeletionHandler);
    serviceImpl.registerTransferManagerDelegate("cancelProfileDeletion", cancelProfileDeletionHandler);
    return true;
  }

  @NonNull
  @Override
  public String getName() {
    return MRGSModules.MY_GAMES_SUPPORT.moduleName;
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
  public void onNotificationClicked(MRGSMap notificationInfo) {
    // A null map is logged and ignored instead of being dereferenced below.
    if (notificationInfo == null) {
      MRGSLog.vp("Notification data is null can't open Support notification.");
      return;
    }

    // Calling equals on the constant tolerates a missing ref. A map with no ref, or with ref
    // "ticket", returns early and logs nothing.
    final boolean supportNotification = NOTIFICATION_NAME.equals(notificationInfo.get("ref"));
    if (!supportNotification) {
      return;
    }

    // A url key that is present but holds null is rejected in the same way as an absent key.
    if (!notificationInfo.containsKey("url") || notificationInfo.get("url") == null) {
      MRGSLog.vp("Support notification does not contain ticket url information!");
      return;
    }

    MRGSLog.vp("SupportModule click on support notification: " + notificationInfo);
    // The cast requires the wrapper singleton to be a MyGamesSupportWrapper; the same cast is also
    // used in init and onUserChanged.
    final MyGamesSupportWrapper wrapper = (MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance();
    wrapper.clickOnNotification(notificationInfo);
  }

  @Override
  public void onUserChanged(@Nullable String userId) {
    // A null userId is passed through unchanged. Unlike notification handling, this path does no
    // filtering.
    final MyGamesSupportWrapper wrapper = (MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance();
    wrapper.setUserId(userId);
  }
}
