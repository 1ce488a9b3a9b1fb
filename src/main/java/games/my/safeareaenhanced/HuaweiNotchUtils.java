/*
 * Reflective wrappers around vendor notch APIs that exist only on some firmware. hasNotch and
 * getNotchSize call a utility class loaded through the context's class loader. The two layout
 * methods add or clear FLAG_NOTCH_SUPPORT through a vendor LayoutParamsEx built over the window's
 * attributes, and getIsNotchSwitchOpen reads a secure setting. Reflection exceptions are caught
 * and mapped to defaults: false, {0, 0} or no change.
 */
package games.my.safeareaenhanced;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HuaweiNotchUtils {
    /**
     * Passed unchanged to the vendor addHwFlags and clearHwFlags calls below.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;
    /**
     * Secure settings key read by getIsNotchSwitchOpen.
     */
    public static final String DISPLAY_NOTCH_STATUS = "display_notch_status";

    public static boolean hasNotch(Context context) {
        try {
            String CLASS_NAME = "com.huawei.android.util.HwNotchSizeUtil";
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass(CLASS_NAME);
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The static method is invoked with the Class object as receiver, which reflection
            // ignores for static methods. A null or non-Boolean result fails the cast or unboxing
            // and lands in the Exception catch.
            return (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } catch (Throwable e) {
        }
        // Non-Exception throwables are swallowed silently, so every failure path ends here with
        // false.
        return false;
    }

    public static int[] getNotchSize(Context context) {
        // Default returned on any failure. On success the vendor array is returned as is, so its
        // length and meaning come from the vendor class.
        int[] ret = new int[]{0, 0};
        try {
            String CLASS_NAME = "com.huawei.android.util.HwNotchSizeUtil";
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass(CLASS_NAME);
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            return (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        } catch (Throwable e) {
        }
        return ret;
    }

    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        // A null window is a no-op. Only Exceptions are caught below, so an Error from the
        // reflective calls propagates.
        if (null == window) {
            return;
        }
        Class layoutParamsExCls;
        Object layoutParamsExObj;
        Method method;
        try {
            // Class.forName resolves through this class's loader, unlike hasNotch and
            // getNotchSize, which use the context's.
            layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(new Class[]{WindowManager.LayoutParams.class});
            // The vendor wrapper is built over the window's current LayoutParams object, and
            // addHwFlags is applied through that wrapper.
            layoutParamsExObj = con.newInstance(window.getAttributes());
            method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    /**
     * Mirror of setFullScreenWindowLayoutInDisplayCutout that calls clearHwFlags with the same
     * flag and the same failure handling.
     */
    public static void setNotFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (null == window) {
            return;
        }
        Class layoutParamsExCls;
        Object layoutParamsExObj;
        Method method;
        try {
            layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(new Class[]{WindowManager.LayoutParams.class});
            layoutParamsExObj = con.newInstance(window.getAttributes());
            method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw clear notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    public static int getIsNotchSwitchOpen(Context context) {
        // Settings.Secure.getInt with a default returns 0 when the setting is absent or not an
        // integer, so a missing key never throws.
        return Settings.Secure.getInt(context.getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
    }
}
