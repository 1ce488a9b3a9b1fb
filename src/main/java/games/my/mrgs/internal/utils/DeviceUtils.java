package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import games.my.mrgs.MRGService;

public final class DeviceUtils {
  private DeviceUtils() {
  }

  /** A debuggable build of the app counts as running on a test device. */
  public static boolean isTestDevice() {
    Context context = MRGService.getAppContext();
    return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /** The device's advertising id where the system keeps one in its settings, else null. */
  public static String getAdvertisingId() {
    Context context = MRGService.getAppContext();
    return context != null ? Settings.Secure.getString(context.getContentResolver(), "advertising_id") : null;
  }

  /** The id the system gives this app's vendor (ANDROID_ID: one per signing key, user and device). */
  public static String getVendorId() {
    Context context = MRGService.getAppContext();
    return context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
  }
}
