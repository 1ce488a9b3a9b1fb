/*
 * Stand-in for a Huawei device's extension of a window's layout parameters (a vendor class of the
 * device's framework, not part of this project); on the test class path only. The device keeps
 * vendor flags beside a window's attributes; here they are kept per LayoutParams object.
 */
package com.huawei.android.view;

import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public class LayoutParamsEx {
    private static final Map<WindowManager.LayoutParams, Integer> flags = new WeakHashMap<>();
    private final WindowManager.LayoutParams params;

    public LayoutParamsEx(WindowManager.LayoutParams params) {
        this.params = params;
    }

    public void addHwFlags(int hwFlags) {
        flags.put(params, hwFlags(params) | hwFlags);
    }

    public void clearHwFlags(int hwFlags) {
        flags.put(params, hwFlags(params) & ~hwFlags);
    }

    /** The vendor flags the given window attributes carry. */
    public static int hwFlags(WindowManager.LayoutParams params) {
        return flags.getOrDefault(params, 0);
    }
}
