/*
 * Detects a vendor notch by reflectively querying a firmware feature flag, and approximates the
 * notch size with the status bar height, placed by orientation; failures give false or {0, 0}.
 */
package games.my.safeareaenhanced;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Method;

public class VivoNotchUtils {
    /**
     * Feature id passed to isFeatureSupport.
     */
    public static final int VIVO_NOTCH = 0x00000020;

    public static boolean hasNotch(Context context) {
        try {
            String CLASS_NAME = "android.util.FtFeature";
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass(CLASS_NAME);
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // The (boolean) cast unboxes the result, so a null return throws and is caught, giving
            // false.
            return (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        } catch (Throwable e) {
        }
        return false;
    }

    public static int[] getNotchSize(Context context) {
        if (hasNotch(context)) {
            int orientation = context.getResources().getConfiguration().orientation;
            // Portrait puts the status bar height in the second slot and any other orientation
            // puts it in the first. For example, with a 72 px bar, portrait yields {0, 72} and
            // landscape {72, 0}.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return new int[]{0, getStatusBarHeight(context)};
            } else {
                return new int[]{getStatusBarHeight(context), 0};
            }
        } else {
            return new int[]{0, 0};
        }
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform dimen is missing, which leaves the height at
        // 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }
}
