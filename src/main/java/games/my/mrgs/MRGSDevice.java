package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What the core tells about the device.
 */
public final class MRGSDevice {
  private static final MRGSDevice instance = new MRGSDevice();
  private static final String PREFS = "games.my.mrgs.device";
  private static final String KEY_OPEN_UDID = "openUDID";

  private MRGSDevice() {
  }

  public static MRGSDevice getInstance() {
    return instance;
  }

  /**
   * Hands the app's device id to callback: made once, kept in the app's preferences (null before
   * the core has a context).
   */
  public void getOpenUDID(Consumer<String> callback) {
    Context context = MRGService.getAppContext();
    String id = null;
    if (context != null) {
      synchronized (this) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_OPEN_UDID, null);
        if (id == null) {
          id = UUID.randomUUID().toString();
          prefs.edit().putString(KEY_OPEN_UDID, id).apply();
        }
      }
    }
    callback.accept(id);
  }

  public String getCountry() {
    return Locale.getDefault().getCountry();
  }

  public String getLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public String getSystemVersion() {
    return Build.VERSION.RELEASE;
  }

  public String getTimeZone() {
    return TimeZone.getDefault().getID();
  }

  /** The app's display width in pixels (0 before the core has a context). */
  public int getApplicationWidth() {
    DisplayMetrics metrics = metrics();
    return metrics != null ? metrics.widthPixels : 0;
  }

  public int getApplicationHeight() {
    DisplayMetrics metrics = metrics();
    return metrics != null ? metrics.heightPixels : 0;
  }

  private DisplayMetrics metrics() {
    Context context = MRGService.getAppContext();
    return context != null ? context.getResources().getDisplayMetrics() : null;
  }
}
