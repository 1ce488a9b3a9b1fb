/*
 * Stand-in for a Vivo device's feature query (a vendor class of the device's framework, not part of
 * this project); on the test class path only. A test sets the feature bits the device has.
 */
package android.util;

public class FtFeature {
    public static int features;

    public static boolean isFeatureSupport(int mask) {
        return (features & mask) != 0;
    }
}
