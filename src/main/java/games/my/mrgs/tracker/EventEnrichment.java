/*
 * Adds identity, session, locale, app, time and SDK version fields to a JSON event, then hands the
 * event to a listener. The work runs inside the callback of the device id lookup. As a result, the
 * listener is called only after that lookup delivers its result, possibly after enrich has already
 * returned. src is changed in place, and the same object is what the listener receives.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class EventEnrichment {

  private static final String KEY_DEVICE_ID = "deviceId";
  private static final String KEY_SESSION_ID = "sessionId";
  private static final String KEY_USER_ID = "userId";
  private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
  private static final String KEY_IDFA = "idfa";
  private static final String KEY_IDFV = "idfv";
  private static final String KEY_COUNTRY = "country";
  private static final String KEY_LANGUAGE = "language";
  private static final String KEY_APP_VERSION = "appVersion";
  private static final String KEY_APP_BUILD = "appBuild";
  private static final String KEY_EVENT_TIME = "eventTime";
  private static final String KEY_SYSTEM_VERSION = "systemVersion";
  private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";


  public static void enrich(final JSONObject src, final Consumer<JSONObject> listener) {
    // Every field is written inside this callback, including the deviceId field filled from the
    // callback argument.
    MRGSDevice.getInstance().getOpenUDID(deviceID -> {
      try {
        src.put(KEY_DEVICE_ID, deviceID);
        src.put(KEY_SESSION_ID, ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());
        src.put(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
        src.put(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
        src.put(KEY_IDFA, DeviceUtils.getAdvertisingId());
        src.put(KEY_IDFV, DeviceUtils.getVendorId());
        src.put(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
        src.put(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());
        src.put(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
        src.put(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
        src.put(KEY_EVENT_TIME, MRGS.timeUnix());
        src.put(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
        src.put(KEY_MRGS_SDK_VERSION, "6.38.2:11441");

        // appsflyerId is added only when it is non-empty, so some events lack this key. Every
        // other key is put unconditionally, although JSONObject.put removes a key whose value is
        // null.
        String appsflyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
          src.put("appsflyerId", appsflyerId);
        }

        listener.accept(src);
      } catch (JSONException e) {
        MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
      }
    });
  }
}
