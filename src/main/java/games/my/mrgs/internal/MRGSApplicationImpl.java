/*
 * Singleton holding the app's identity for the core: a random session id fixed when the class
 * loads, the app id from the core's params, and the version name and long version code looked up
 * on each call. The app id is null until the core has params; the version values are null without
 * a context or when the package lookup fails.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;

import java.util.UUID;

public final class MRGSApplicationImpl extends MRGSApplication {
  /**
   * Made eagerly with the class, so every caller shares one session id for the whole process.
   */
  private static final MRGSApplicationImpl instance = new MRGSApplicationImpl();

  /** One id per run of the app. */
  private final String sessionId = UUID.randomUUID().toString();

  private MRGSApplicationImpl() {
  }

  public static MRGSApplicationImpl getInstance() {
    return instance;
  }

  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getAppId() {
    MRGServiceParams params = MRGServiceImpl.getInstance().getParams();
    return params != null ? params.getAppId() : null;
  }

  @Override
  public String getApplicationVersion() {
    PackageInfo info = packageInfo();
    return info != null ? info.versionName : null;
  }

  @Override
  public String getApplicationBuild() {
    PackageInfo info = packageInfo();
    return info != null ? String.valueOf(PackageInfoCompat.getLongVersionCode(info)) : null;
  }

  private PackageInfo packageInfo() {
    Context context = MRGServiceImpl.getInstance().getContext();
    // The context is set by MRGServiceImpl.setAppContext, which init calls, so it is null before
    // the core starts.
    if (context == null) {
      return null;
    }
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      MRGSLog.error("MRGSApplication couldn't read the app's package info", e);
      return null;
    }
  }
}
