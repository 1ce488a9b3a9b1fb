/*
 * Turns application meta-data into a fixed screen orientation, with an optional second orientation
 * for large screens. Both keys are read once on first use and cached in sSettings. Each value may
 * be an ActivityInfo integer or a name from ORIENTATIONS; an unknown value is logged and treated
 * as NOT_SET. When the main key is unset the feature is off and resolve returns the caller's
 * orientation unchanged. Otherwise the caller's value is ignored, and the large-screen value is
 * used when it is set and the smallest window side is at least 600 dp.
 */
package games.my.heart.commonpreloaderlib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

final class ScreenOrientationResolver {
    private static final String TAG = "HEART Orientation";
    /**
     * Integer.MIN_VALUE lies far outside the ActivityInfo constants listed in ORIENTATIONS, so it
     * cannot be mistaken for a real orientation.
     */
    static final int NOT_SET = Integer.MIN_VALUE;
    static final String SCREEN_ORIENTATION_META_DATA = "games.my.heart.commonpreloaderlib.screenOrientation";
    static final String LARGE_SCREEN_ORIENTATION_META_DATA = "games.my.heart.commonpreloaderlib.largeScreenOrientation";

    private static final float LARGE_SCREEN_MIN_SMALLEST_WIDTH_DP = 600f;
    private static final Map<String, Integer> ORIENTATIONS = new HashMap<>();
    /**
     * Cached settings; if two threads race on first use, each builds a Settings from the same
     * meta-data and the last write stays.
     */
    private static volatile Settings sSettings;
    static {
        // stable orientations
        ORIENTATIONS.put("unspecified", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ORIENTATIONS.put("behind", ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        ORIENTATIONS.put("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ORIENTATIONS.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ORIENTATIONS.put("reverseLandscape", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        ORIENTATIONS.put("reversePortrait", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        ORIENTATIONS.put("sensorLandscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ORIENTATIONS.put("sensorPortrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        ORIENTATIONS.put("userLandscape", ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        ORIENTATIONS.put("userPortrait", ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        // smart orientations
        ORIENTATIONS.put("sensor", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ORIENTATIONS.put("fullSensor", ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        ORIENTATIONS.put("nosensor", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        ORIENTATIONS.put("user", ActivityInfo.SCREEN_ORIENTATION_USER);
        ORIENTATIONS.put("fullUser", ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        ORIENTATIONS.put("locked", ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    private ScreenOrientationResolver() {}

    static boolean isEnabled(@NonNull Context context) {
        final Settings settings = getSettings(context);
        // Only the main key turns the feature on; a large-screen key alone leaves it off.
        return settings.screenOrientation != NOT_SET;
    }

    static int resolve(@NonNull Activity activity, int convertibleOrientation) {
        final Settings settings = getSettings(activity);
        if (settings.screenOrientation == NOT_SET)
            return convertibleOrientation;
        // The && short-circuit skips measuring the window when no large-screen value is
        // configured.
        final boolean isLargeScreen = settings.largeScreenOrientation != NOT_SET
                && isLargeScreen(activity);
        // Example: the main key is portrait and the large key is landscape; on a tablet whose
        // smallest side is 800 dp, this returns SCREEN_ORIENTATION_LANDSCAPE.
        return resolve(settings.screenOrientation, settings.largeScreenOrientation, isLargeScreen);
    }

    /**
     * @return {@link ActivityInfo#screenOrientation} or {@link #NOT_SET}
     */
    static int parse(@Nullable Object value) {
        final Integer orientation;

        // An integer is passed through without checks; a string must match a key exactly, since
        // the HashMap lookup is case-sensitive, so "sensorLandscape" works but "SensorLandscape"
        // gives NOT_SET; any other type also gives NOT_SET.
        if (value instanceof Integer) {
            orientation = (Integer)value;
        } else if (value instanceof String) {
            orientation = ORIENTATIONS.get(value);
        } else {
            orientation = null;
        }

        return orientation != null ? orientation : NOT_SET;
    }

    private static Settings getSettings(@NonNull Context context) {
        // readSettings never returns null, so after the first call the PackageManager is not
        // queried again.
        return sSettings = sSettings != null
                ? sSettings
                : readSettings(context);
    }

    private static Settings readSettings(@NonNull Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure metaData stays null, so both keys read as NOT_SET and the feature is off.
            Log.e(TAG, "Read meta-data failed", e);
        }

        final int screenOrientation = read(metaData, SCREEN_ORIENTATION_META_DATA);
        final int largeScreenOrientation = read(metaData, LARGE_SCREEN_ORIENTATION_META_DATA);
        return new Settings(screenOrientation, largeScreenOrientation);
    }

    private static int read(@Nullable Bundle metaData, @NonNull String key) {
        if (metaData == null || !metaData.containsKey(key))
            return NOT_SET;

        final Object value = metaData.get(key);
        final int orientation = ScreenOrientationResolver.parse(value);
        // Only a key that is present but unrecognised is logged; a missing key returns NOT_SET
        // silently.
        if (orientation == NOT_SET)
            Log.e(TAG, "Unknown " + key + ": " + value);
        return orientation;
    }

    private static boolean isLargeScreen(@NonNull Activity activity) {
        Rect bounds;
        // From API 30 the maximum window metrics are used; older versions fall back to the real
        // display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        } else {
            Point point = new Point();
            //noinspection deprecation
            activity.getWindowManager().getDefaultDisplay().getRealSize(point);
            bounds = new Rect(0, 0, point.x, point.y);
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // Dividing pixels by density gives dp. Example: 1600x2560 px at density 2.0 gives 800 dp,
        // a large screen; 1080x2400 px at 2.75 gives about 393 dp, which is not.
        float smallestScreenDimension = Math.min(bounds.width(), bounds.height()) / density;

        return smallestScreenDimension >= LARGE_SCREEN_MIN_SMALLEST_WIDTH_DP;
    }

    /**
     * @return {@link ActivityInfo#screenOrientation} or {@link #NOT_SET}
     */
    static int resolve(int screenOrientation, int largeScreenOrientation, boolean isLargeScreen) {
        // NOT_SET is checked again here, so a true isLargeScreen with no large-screen value still
        // falls back to screenOrientation.
        if (isLargeScreen && largeScreenOrientation != NOT_SET)
            return largeScreenOrientation;
        return screenOrientation;
    }

    /**
     * Immutable snapshot of both parsed keys, shared through the sSettings cache.
     */
    private static final class Settings {
        final int screenOrientation;
        final int largeScreenOrientation;

        Settings(int screenOrientation, int largeScreenOrientation) {
            this.screenOrientation = screenOrientation;
            this.largeScreenOrientation = largeScreenOrientation;
        }
    }
}
