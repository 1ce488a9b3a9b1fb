/*
 * Stand-in for a Huawei device's notch query (a vendor class of the device's framework, not part of
 * this project); on the test class path only. A test sets what the device reports.
 */
package com.huawei.android.util;

public class HwNotchSizeUtil {
    /** Whether the screen has a notch, and its size {width, height} in pixels. */
    public static boolean notch;
    public static int[] size = {0, 0};

    public static boolean hasNotchInScreen() {
        return notch;
    }

    public static int[] getNotchSize() {
        return size;
    }
}
