/*
 * Runs the window recovery on a simulated device and checks the game window's layout attributes
 * and the engine input panel's text sizes. Each case sets the install and update times, the
 * manufacturer and a min-API metadata value, and reruns the application's onCreate. It then builds
 * GameActivity with the display's real size set to the first frame. Recovery shows as a pinned 240
 * x 352 top-left window; otherwise the window stays full. A rotation, a later launch or another
 * layout change releases it.
 */
package games.my.random.randomlib.window;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import com.unity3d.player.TextInputPanel;
import games.my.heart.commonpreloaderlib.GameActivity;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WindowRecoveryTest.DeviceSurface.class)
public class WindowRecoveryTest {
    /** A device's SurfaceView holder always has a surface; Robolectric's has none. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * Each shadow instance gives its view one holder whose surface never changes and whose
         * frame follows the view's size.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface();
            @Override public Surface getSurface() { return surface; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, realView.getWidth(), realView.getHeight()); }
        };
        @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    // On a device an activity's context has a display; Robolectric gives one only when asked.
    @Before public void activityContexts() { System.setProperty("robolectric.createActivityContexts", "true"); }
    @After public void plainContexts() { System.clearProperty("robolectric.createActivityContexts"); }

    private void install(boolean updated) {
        var info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Equal install and update times mean a fresh install; one minute apart means the app was
        // updated.
        info.firstInstallTime = 1_700_000_000_000L;
        info.lastUpdateTime = info.firstInstallTime + (updated ? 60_000 : 0);
    }

    /** Starts the app on the given device, then the game whose first frame comes at width x height. */
    private ActivityController<GameActivity> start(String manufacturer, int minApi, int width, int height) {
        ShadowBuild.setManufacturer(manufacturer);
        var info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A fresh bundle replaces any earlier metadata, so only the given min API is read.
        info.applicationInfo.metaData = new android.os.Bundle();
        info.applicationInfo.metaData.putInt("games.my.random.windowRecoveryMinApi", minApi);
        // onCreate runs again so the application reads the new manufacturer and metadata.
        app.onCreate();
        return launch(width, height);
    }

    private ActivityController<GameActivity> launch(int width, int height) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(width);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(height);
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /**
     * -1 is MATCH_PARENT, so FULL is the normal window, while PINNED is the frame size placed at
     * the top-left.
     */
    private static final String FULL = "-1x-1 gravity 0", PINNED = "240x352 gravity " + (Gravity.LEFT | Gravity.TOP);

    private static String layout(ActivityController<GameActivity> game) {
        var a = game.get().getWindow().getAttributes();
        return a.width + "x" + a.height + " gravity " + a.gravity;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    // The display is 320 x 470; a first frame of 240 x 352 is a uniform 3/4 copy of it.
    @Test public void applicationRecoversOnlyOnSamsungFromConfiguredApi() {
        install(true);
        // Without the application's onCreate in this test, no recovery is set up.
        assertEquals(FULL, layout(launch(240, 352)));
        // Of these four starts, only the samsung one with 30 pins the window; another
        // manufacturer, or the values 29 and 36, leave it full.
        assertEquals(FULL, layout(start("google", 30, 240, 352)));
        assertEquals(FULL, layout(start("samsung", 29, 240, 352)));
        assertEquals(FULL, layout(start("samsung", 36, 240, 352)));
        assertEquals(PINNED, layout(start("samsung", 30, 240, 352)));
    }

    @Test public void recoveryPinsGameWindowWhileGeometryHolds() {
        install(true);
        var game = start("samsung", 30, 240, 352);
        assertEquals(PINNED, layout(game));
        // Pausing and resuming keeps the pin while the display is unchanged; a rotation changes
        // the geometry and restores the full window.
        game.pause().resume();
        idle();
        assertEquals(PINNED, layout(game));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        idle();
        assertEquals(FULL, layout(game));
    }

    @Test public void recoverySkipsUnlessFirstLaunchAfterUpdateWithUniformDownscale() {
        install(false);
        // A fresh install does not trigger recovery.
        assertEquals(FULL, layout(start("samsung", 30, 240, 352)));
        install(true);
        app.onCreate();
        // 240 / 320 is 0.75 but 400 / 470 is about 0.85, so the downscale is not uniform and the
        // window stays full.
        assertEquals(FULL, layout(launch(240, 400)));
        app.onCreate();
        // This is no longer the first launch after the update, so even a uniform 3/4 frame is not
        // recovered.
        assertEquals(FULL, layout(launch(240, 352)));
    }

    @Test public void engineInputPanelCorrectedToGameScaleAndRestored() {
        install(true);
        var controller = start("samsung", 30, 240, 352);
        var game = controller.get();
        TextView input = TextInputPanel.show(game, "name");
        TextView ok = (TextView) ((ViewGroup) input.getParent()).getChildAt(1);
        float inputPx = input.getTextSize(), okPx = ok.getTextSize();
        idle();
        // After idling, both text sizes are scaled by the 3/4 ratio and rounded to whole pixels.
        assertEquals(Math.round(inputPx * 3 / 4), input.getTextSize(), 0);
        assertEquals(Math.round(okPx * 3 / 4), ok.getTextSize(), 0);
        // Other code replaces the window's layout: the recovery lets go of what it still holds.
        var a = game.getWindow().getAttributes();
        a.width = 200;
        game.getWindow().setAttributes(a);
        idle();
        // Both text sizes return to their originals, and the layout keeps the 200 width while
        // height and gravity go back to the full window's values.
        assertEquals(inputPx, input.getTextSize(), 0);
        assertEquals(okPx, ok.getTextSize(), 0);
        assertEquals("200x-1 gravity 0", layout(controller));
    }
}
