/*
 * Application entry point that installs window recovery only on eligible devices. In onCreate it
 * reads a minimum API level from manifest metadata and, if the device qualifies, registers a
 * StartupWindowRecovery as activity lifecycle callbacks. Missing or unreadable configuration
 * yields 0, which never passes the eligibility test.
 */
package games.my.random.randomlib.window;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public final class WindowRecoveryApplication extends MultiDexApplication
{
    private static final String TAG = "RRM3943.WindowRecovery";
    private static final String MIN_API_METADATA =
            "games.my.random.windowRecoveryMinApi";

    @Override
    public void onCreate()
    {
        super.onCreate();

        final int minApi = readMinApi();
        // Three conditions: the configured level is at least R (30), the device runs at least that
        // level, and Build.MANUFACTURER equals the fixed name, ignoring case. For example, minApi
        // 31 on an SDK 33 device of that maker qualifies, while minApi 29 never does.
        final boolean platformEligible = minApi >= Build.VERSION_CODES.R &&
                Build.VERSION.SDK_INT >= minApi &&
                "samsung".equalsIgnoreCase( Build.MANUFACTURER );
        Log.i( TAG, "init sdk=" + Build.VERSION.SDK_INT + " manufacturer=" +
                Build.MANUFACTURER + " minApi=" + minApi +
                " platformEligible=" + platformEligible );
        if( platformEligible )
            registerActivityLifecycleCallbacks( new StartupWindowRecovery( this ) );
    }

    private int readMinApi()
    {
        try
        {
            final Bundle metadata = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA ).metaData;
            // Bundle.getInt also returns the default 0 when the key holds a non-integer value,
            // which likewise disables recovery.
            if( metadata == null || !metadata.containsKey( MIN_API_METADATA ) )
                Log.w( TAG, "Missing window recovery configuration; recovery disabled" );
            else
                return metadata.getInt( MIN_API_METADATA, 0 );
        }
        catch( PackageManager.NameNotFoundException error )
        {
            Log.w( TAG, "Cannot read window recovery configuration; recovery disabled", error );
        }

        return 0;
    }
}
