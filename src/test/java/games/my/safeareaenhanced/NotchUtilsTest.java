package games.my.safeareaenhanced;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.provider.Settings;
import android.util.FtFeature;
import android.view.*;
import com.huawei.android.util.HwNotchSizeUtil;
import com.huawei.android.view.LayoutParamsEx;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NotchUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A window from a fully set-up activity, so the cutout calls have real attributes to act on.
     */
    private final Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();

    @Test public void huaweiNotchPassedOnAndCutoutFlagAddedAndCleared() {
        HwNotchSizeUtil.notch = true;
        HwNotchSizeUtil.size = new int[]{120, 80};
        assertTrue(HuaweiNotchUtils.hasNotch(app));
        assertArrayEquals(new int[]{120, 80}, HuaweiNotchUtils.getNotchSize(app));
        HuaweiNotchUtils.setFullScreenWindowLayoutInDisplayCutout(window);
        // The cutout flag is the only vendor flag set here, so after adding it the flags equal
        // exactly its value.
        assertEquals(HuaweiNotchUtils.FLAG_NOTCH_SUPPORT, LayoutParamsEx.hwFlags(window.getAttributes()));
        HuaweiNotchUtils.setNotFullScreenWindowLayoutInDisplayCutout(window);
        assertEquals(0, LayoutParamsEx.hwFlags(window.getAttributes()));
        // Before anything writes the secure setting, the switch reads as 0.
        assertEquals(0, HuaweiNotchUtils.getIsNotchSwitchOpen(app));
        Settings.Secure.putInt(app.getContentResolver(), HuaweiNotchUtils.DISPLAY_NOTCH_STATUS, 1);
        assertEquals(1, HuaweiNotchUtils.getIsNotchSwitchOpen(app));
    }

    @Test public void vivoNotchSizedByStatusBarPerOrientation() {
        int bar = VivoNotchUtils.getStatusBarHeight(app);
        assertTrue(bar > 0);
        // Every bit except the Vivo notch bit is set, so the feature query finds no notch and the
        // size is {0, 0}.
        FtFeature.features = ~VivoNotchUtils.VIVO_NOTCH;
        assertArrayEquals(new int[]{0, 0}, VivoNotchUtils.getNotchSize(app));
        FtFeature.features = VivoNotchUtils.VIVO_NOTCH;
        // In portrait the notch is as tall as the status bar with width 0; for example, a 63 px
        // bar gives {0, 63}.
        assertArrayEquals(new int[]{0, bar}, VivoNotchUtils.getNotchSize(app));
        // In landscape the pair swaps to {bar, 0}.
        RuntimeEnvironment.setQualifiers("+land");
        assertArrayEquals(new int[]{bar, 0}, VivoNotchUtils.getNotchSize(app));
    }

    /** A device without the vendor classes: the helpers loaded afresh by a class loader that lacks them. */
    @Test public void withoutVendorClassesNoNotchAndWindowUntouched() throws Exception {
        HwNotchSizeUtil.notch = true;
        FtFeature.features = VivoNotchUtils.VIVO_NOTCH;
        // Refuses the vendor classes and defines each NotchUtils class itself from its class file,
        // so the helper links afresh without them. findLoadedClass stops a second definition of
        // the same name.
        ClassLoader plain = new ClassLoader(getClass().getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.huawei.") || name.equals("android.util.FtFeature")) throw new ClassNotFoundException(name);
                if (!name.endsWith("NotchUtils") || findLoadedClass(name) != null) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Any class lookup made through this context also goes through the plain loader.
        Context device = new ContextWrapper(app) {
            @Override public ClassLoader getClassLoader() { return plain; }
        };
        var before = new WindowManager.LayoutParams();
        before.copyFrom(window.getAttributes());
        for (String helper : new String[]{"HuaweiNotchUtils", "VivoNotchUtils"}) {
            Class<?> c = plain.loadClass(getClass().getPackageName() + "." + helper);
            assertEquals(false, c.getMethod("hasNotch", Context.class).invoke(null, device));
            assertArrayEquals(new int[]{0, 0}, (int[]) c.getMethod("getNotchSize", Context.class).invoke(null, device));
        }
        Class<?> huawei = plain.loadClass(getClass().getPackageName() + ".HuaweiNotchUtils");
        huawei.getMethod("setNotFullScreenWindowLayoutInDisplayCutout", Window.class).invoke(null, window);
        huawei.getMethod("setFullScreenWindowLayoutInDisplayCutout", Window.class).invoke(null, window);
        assertEquals(0, LayoutParamsEx.hwFlags(window.getAttributes()));
        // copyFrom returns a mask of changed fields, so 0 means neither call altered any
        // attribute.
        assertEquals(0, before.copyFrom(window.getAttributes()));
    }
}
