/*
 * Once per app update, shrinks the fullscreen window of the activity class named in GAME_ACTIVITY
 * to the size of its first rendered frame when that frame is a uniformly scaled-down copy of the
 * window bounds. On the first resume of that class, the gate decides whether to try; then pre-draw
 * passes are watched until the decor view and its SurfaceView agree on a size, the layout and
 * geometry are checked, and a posted step pins that size at the top-left. Pinning also sets the
 * native console scale and starts input recovery. Every callback runs on the main looper and moves
 * through Phase; finish() is the single exit that restores the layout and unregisters all
 * listeners.
 */
package games.my.random.randomlib.window;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

final class StartupWindowRecovery implements Application.ActivityLifecycleCallbacks, DisplayManager.DisplayListener {
    private static final String TAG = "RRM3943.WindowRecovery";
    private static final String GAME_ACTIVITY = "games.my.heart.commonpreloaderlib.GameActivity";
    private static final String UPDATE_KEY = "attempted_update_time";
    /**
     * Limit on capturing the first frame; it is cleared once the pin is queued, so it can only end
     * the OBSERVING phase.
     */
    private static final long WAIT_TIMEOUT_MS = 2_500L;
    private static final int PINNED_GRAVITY = Gravity.LEFT | Gravity.TOP;

    private final Application application;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted callbacks are kept as fields so the same instances can be passed to removeCallbacks
     * and removeOnPreDrawListener.
     */
    private final Runnable timeout = () -> finish("first-frame-timeout");
    private final Runnable apply = this::pinWindow;
    private final Runnable observe = this::observeFrame;
    private final ViewTreeObserver.OnPreDrawListener preDraw = this::onPreDraw;

    private enum Phase { IDLE, OBSERVING, APPLY_QUEUED, PINNED, FINISHED }

    private Activity game;
    private Phase phase = Phase.IDLE;
    private boolean resumed;
    private SurfaceView surface;
    private Geometry geometry;
    /**
     * Target window size in pixels, taken from the decor view on the captured frame; ownsLayout()
     * and finish() compare the window attributes against it.
     */
    private int width;
    private int height;
    private int originalGravity;
    private UnityInputWindowRecovery inputRecovery;
    private DisplayManager displayManager;
    private ViewTreeObserver observer;
    /**
     * The -1 values ensure that the first observeFrame() run always differs and logs.
     */
    private int lastDecorWidth = -1;
    private int lastDecorHeight = -1;
    private int lastSurfaceWidth = -1;
    private int lastSurfaceHeight = -1;

    StartupWindowRecovery(Application application) {
        this.application = application;
    }

    /**
     * Returns true only when the package has been updated since install and this lastUpdateTime
     * has not been recorded yet. The time is saved with commit(), so a failed write also returns
     * false, and a later process after the same update sees attempted=true and skips. Any
     * exception skips recovery rather than blocking startup.
     */
    private boolean claimUpdatedLaunch() {
        try {
            PackageInfo information = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), 0);
            var preferences = application.getSharedPreferences("rrm_window_recovery", Context.MODE_PRIVATE);
            boolean updated = information.lastUpdateTime > information.firstInstallTime;
            boolean attempted = preferences.getLong(UPDATE_KEY, 0L) == information.lastUpdateTime;
            Log.i(TAG, "gate method=window-size-v2 pid=" + Process.myPid()
                    + " version=" + information.getLongVersionCode()
                    + " updated=" + updated
                    + " attempted=" + attempted);
            return updated && !attempted
                    && preferences.edit().putLong(UPDATE_KEY, information.lastUpdateTime)
                    .commit();
        } catch (Exception exception) {
            Log.w(TAG, "Cannot read update state; continuing normal startup", exception);
            return false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Compares the exact runtime class name, so subclasses of the game activity are ignored.
        if (!GAME_ACTIVITY.equals(activity.getClass().getName())) return;
        if (phase == Phase.IDLE) {
            // A skip still goes through finish(), which moves to FINISHED and unregisters, so the
            // gate runs at most once per instance.
            if (!claimUpdatedLaunch() || !isFullscreen(activity)) {
                finish("startup-skipped");
                return;
            }
            game = activity;
            phase = Phase.OBSERVING;
            observer = game.getWindow().getDecorView().getViewTreeObserver();
            observer.addOnPreDrawListener(preDraw);
            handler.postDelayed(timeout, WAIT_TIMEOUT_MS);
            logWindow("observing-first-frame");
        }
        // Execution falls through from the IDLE block for the same activity, so resumed is already
        // true when the first pre-draw arrives.
        if (activity != game) return;
        resumed = true;
        // After a pause, the pinned size is kept only if the display and configuration still match
        // the snapshot; any change restores the normal layout.
        if (phase == Phase.PINNED) {
            if (isFullscreen(game) && geometry.matches(game)) {
                inputRecovery.resume();
                logWindow("resume-with-pinned-size");
            } else {
                finish("geometry-changed-on-resume");
            }
        }
    }

    /**
     * Always returns true, so drawing is never cancelled. In PINNED it posts observeFrame instead
     * of running it inline, and removing the callback first collapses several pre-draws into one
     * pending run.
     */
    private boolean onPreDraw() {
        if (phase == Phase.OBSERVING && resumed) {
            captureFirstFrame();
        } else if (phase == Phase.PINNED) {
            if (!isFullscreen(game) || !geometry.matches(game)) {
                finish("geometry-changed");
            } else if (!ownsLayout()) {
                finish("window-layout-replaced");
            } else {
                handler.removeCallbacks(observe);
                handler.post(observe);
            }
        }
        return true;
    }

    /**
     * Returns without finishing while the views are detached or their sizes disagree, so the next
     * pre-draw retries until the timeout fires.
     */
    private void captureFirstFrame() {
        if (!isFullscreen(game)) {
            finish("not-fullscreen");
            return;
        }
        var decor = game.getWindow().getDecorView();
        if (surface == null || !surface.isAttachedToWindow()) {
            surface = findSurface(decor);
        }
        if (!decor.isAttachedToWindow() || surface == null
                || !surface.isAttachedToWindow() || decor.getWidth() <= 0
                || decor.getHeight() <= 0
                || decor.getWidth() != surface.getWidth()
                || decor.getHeight() != surface.getHeight()) return;
        var attributes = game.getWindow().getAttributes();
        var insets = decor.getRootWindowInsets();
        // Only an unmodified MATCH_PARENT window at origin with no margins, no visible IME and a
        // display qualifies; the display check also protects the Geometry constructor, which
        // dereferences getDisplay().
        if (attributes.width != WindowManager.LayoutParams.MATCH_PARENT
                || attributes.height != WindowManager.LayoutParams.MATCH_PARENT
                || attributes.x != 0 || attributes.y != 0
                || attributes.horizontalMargin != 0
                || attributes.verticalMargin != 0
                || insets == null
                || insets.isVisible(WindowInsets.Type.ime())
                || game.getDisplay() == null) {
            finish("custom-window-layout");
            return;
        }
        geometry = new Geometry(game);
        width = decor.getWidth();
        height = decor.getHeight();
        logWindow("first-window-frame");

        // The window must already fill its maximum bounds. For example, a 1080x2340 frame in
        // 1440x3120 bounds passes, but a 1440x3120 frame fails because each side must shrink by
        // more than 2 px.
        if (!geometry.bounds.equals(geometry.maximumBounds)
                || !isUniformDownscale(width, height, geometry.bounds.width(),
                geometry.bounds.height())) {
            finish("no-uniform-size-mismatch");
            return;
        }
        originalGravity = attributes.gravity;
        phase = Phase.APPLY_QUEUED;
        // The window is changed in a posted step, not during the pre-draw pass, and the timeout no
        // longer applies once a valid frame is captured.
        handler.removeCallbacks(timeout);
        handler.post(apply);
    }

    /**
     * Checks that the first frame is the window bounds shrunk by the same factor on both axes, by
     * comparing width/height with boundsWidth/boundsHeight via cross products. For example,
     * 1080x2340 in 1440x3120 gives 1080*3120 = 2340*1440 = 3369600, a difference of 0, within the
     * 6240 tolerance. Each side must be at least 3 px smaller.
     */
    private static boolean isUniformDownscale(int width, int height,
                                               int boundsWidth, int boundsHeight) {
        // The long casts keep the cross products from overflowing int on large displays.
        long x = (long) width * boundsHeight;
        long y = (long) height * boundsWidth;
        int minDifference = 2;
        long maxCrossDifference = 2L * Math.max(boundsWidth, boundsHeight);
        return width > 0 && height > 0
                && boundsWidth - width > minDifference
                && boundsHeight - height > minDifference
                && Math.abs(x - y) <= maxCrossDifference;
    }

    private void pinWindow() {
        if (phase != Phase.APPLY_QUEUED) return;
        if (!resumed || !isFullscreen(game) || !geometry.matches(game)) {
            finish("apply-interrupted");
            return;
        }
        var attributes = game.getWindow().getAttributes();
        if (attributes.width != WindowManager.LayoutParams.MATCH_PARENT
                || attributes.height != WindowManager.LayoutParams.MATCH_PARENT
                || attributes.gravity != originalGravity || attributes.x != 0
                || attributes.y != 0 || attributes.horizontalMargin != 0.0f
                || attributes.verticalMargin != 0.0f) {
            finish("layout-changed-before-apply");
            return;
        }
        // The phase is set before setAttributes so any pre-draw or display callback that follows
        // treats the window as pinned and checks ownsLayout().
        phase = Phase.PINNED;
        attributes.width = width;
        attributes.height = height;
        // Top-left gravity anchors the smaller window to the display corner instead of centering
        // it.
        attributes.gravity = PINNED_GRAVITY;
        game.getWindow().setAttributes(attributes);

        updateNativeConsoleScale(false);
        int density = game.getResources().getConfiguration().densityDpi;
        // The density is scaled by the same factor as the width, e.g. 480 dpi with width 1080 in
        // 1440 bounds gives round(480 * 0.75) = 360.
        int touch = Math.round(density * (float) width / geometry.bounds.width());
        inputRecovery = new UnityInputWindowRecovery(game, density, touch);
        inputRecovery.start();

        displayManager = application.getSystemService(DisplayManager.class);
        // Passing the main handler delivers display callbacks on the same thread as the other
        // state changes.
        if (displayManager != null) displayManager.registerDisplayListener(this, handler);
        logWindow("size-pinned");
    }

    /**
     * False means another component rewrote the size or gravity after pinning, and onPreDraw then
     * gives the layout back.
     */
    private boolean ownsLayout() {
        var attributes = game.getWindow().getAttributes();
        return attributes.width == width && attributes.height == height
                && attributes.gravity == PINNED_GRAVITY;
    }

    /**
     * Calls static NativeBridge methods through reflection: restore resets the scale, otherwise
     * the scale is width over bounds width, e.g. 1080 / 1440 = 0.75. An InvocationTargetException
     * from the call is covered by ReflectiveOperationException and only logged.
     */
    private void updateNativeConsoleScale(boolean restore) {
        try {
            Class<?> bridge = Class.forName("games.my.heart.console.console.NativeBridge");
            if (restore) {
                Method reset = bridge.getMethod("resetUiScale", Activity.class);
                reset.invoke(null, game);
                return;
            }
            float uiScale = (float) width / geometry.bounds.width();
            Method set = bridge.getMethod("setUiScale", Activity.class, float.class);
            set.invoke(null, game, uiScale);
            Log.i(TAG, "native-console-scale=" + uiScale);
        } catch (ClassNotFoundException ignored) {
            // The Native Console package is optional.
        } catch (ReflectiveOperationException | LinkageError exception) {
            Log.w(TAG, "Cannot update native console scale; check the Native Console"
                    + " package version", exception);
        }
    }

    /**
     * Diagnostic only: logs when the decor or surface frame size changes, but never changes the
     * phase, even on a mismatch.
     */
    private void observeFrame() {
        if (phase != Phase.PINNED) return;
        var decor = game.getWindow().getDecorView();
        if (surface == null || !surface.isAttachedToWindow()) surface = findSurface(decor);
        // A surface that is not yet valid is skipped without recording sizes, so a later pass logs
        // once it becomes valid.
        if (surface == null || !surface.getHolder().getSurface().isValid()) return;
        var frame = surface.getHolder().getSurfaceFrame();
        if (lastDecorWidth == decor.getWidth()
                && lastDecorHeight == decor.getHeight()
                && lastSurfaceWidth == frame.width()
                && lastSurfaceHeight == frame.height()) return;
        lastDecorWidth = decor.getWidth();
        lastDecorHeight = decor.getHeight();
        lastSurfaceWidth = frame.width();
        lastSurfaceHeight = frame.height();
        logWindow(lastDecorWidth == width && lastDecorHeight == height
                && lastSurfaceWidth == width && lastSurfaceHeight == height
                ? "observed-size-matches" : "observed-size-mismatch");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != game) return;
        resumed = false;
        if (inputRecovery != null) inputRecovery.pause();
        // A pause before pinning abandons the attempt; once pinned, only input recovery pauses and
        // the layout waits for the resume check.
        if (phase == Phase.OBSERVING || phase == Phase.APPLY_QUEUED) {
            finish("startup-interrupted");
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == game) finish("game-destroyed");
    }

    @Override
    public void onDisplayChanged(int id) {
        if (phase == Phase.PINNED && (!isFullscreen(game) || !geometry.matches(game))) {
            finish("display-geometry-changed");
        }
    }

    private void finish(String reason) {
        // Repeated calls are ignored, so every path may call finish() freely.
        if (phase == Phase.FINISHED) return;
        // Logged before the fields are cleared, so the entry still contains the window details.
        logWindow(reason);
        boolean wasPinned = phase == Phase.PINNED;
        phase = Phase.FINISHED;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(apply);
        handler.removeCallbacks(observe);
        if (inputRecovery != null) {
            inputRecovery.stop();
            inputRecovery = null;
        }
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this);
        }
        // The listener is removed from both the stored observer and the decor's current one,
        // because the observer can be replaced and the stored one may be dead.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(preDraw);
        }
        if (game != null) {
            var activeObserver = game.getWindow().getDecorView()
                    .getViewTreeObserver();
            if (activeObserver != observer && activeObserver.isAlive()) {
                activeObserver.removeOnPreDrawListener(preDraw);
            }
            // Only fields still holding the pinned values are reset, so sizes or gravity that
            // others set are kept.
            if (wasPinned && !game.isDestroyed()) {
                var attributes = game.getWindow().getAttributes();
                if (attributes.width == width) {
                    attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
                }
                if (attributes.height == height) {
                    attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
                }
                if (attributes.gravity == PINNED_GRAVITY) {
                    attributes.gravity = originalGravity;
                }
                game.getWindow().setAttributes(attributes);
            }
            if (wasPinned) updateNativeConsoleScale(true);
        }
        // Unregistering means this instance never observes the game again for the rest of the
        // process.
        application.unregisterActivityLifecycleCallbacks(this);
        game = null;
        surface = null;
        observer = null;
        displayManager = null;
    }

    /**
     * Treats split-screen, picture-in-picture and finishing or destroyed activities as not
     * fullscreen.
     */
    private static boolean isFullscreen(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && !activity.isInMultiWindowMode()
                && !activity.isInPictureInPictureMode();
    }

    private void logWindow(String reason) {
        // The game is null before the gate passes and after finish(), so only the reason is
        // logged.
        if (game == null) {
            Log.i(TAG, reason);
            return;
        }
        var decor = game.getWindow().getDecorView();
        var attributes = game.getWindow().getAttributes();
        Log.i(TAG, reason + " pid=" + Process.myPid()
                + " phase=" + phase
                + " target=" + width + "x" + height
                + " decor=" + decor.getWidth() + "x" + decor.getHeight()
                + " surface=" + (surface == null
                ? "none" : surface.getHolder().getSurfaceFrame())
                + " surfaceValid=" + (surface != null
                && surface.getHolder().getSurface().isValid())
                + " layout=" + attributes.width + "x" + attributes.height
                + " gravity=" + attributes.gravity
                + " window=" + game.getWindowManager()
                .getCurrentWindowMetrics().getBounds()
                + " maximumWindow=" + game.getWindowManager()
                .getMaximumWindowMetrics().getBounds()
                + " activityConfig=" + game.getResources().getConfiguration());
    }

    /**
     * Depth-first search in child order that returns the first SurfaceView found, including the
     * view itself.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            var group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                var surface = findSurface(group.getChildAt(i));
                if (surface != null) return surface;
            }
        }
        return null;
    }

    /**
     * Snapshot of the display and configuration at capture time; the Rect and Configuration are
     * copied so that later changes to the live objects cannot alter it.
     */
    private static final class Geometry {
        final Rect bounds;
        final Rect maximumBounds;
        final Configuration configuration;
        final int displayId;
        final int rotation;
        final int physicalWidth;
        final int physicalHeight;

        Geometry(Activity activity) {
            bounds = new Rect(activity.getWindowManager()
                    .getCurrentWindowMetrics().getBounds());
            maximumBounds = new Rect(activity.getWindowManager()
                    .getMaximumWindowMetrics().getBounds());
            configuration = new Configuration(
                    activity.getResources().getConfiguration());
            var display = activity.getDisplay();
            displayId = display.getDisplayId();
            rotation = display.getRotation();
            physicalWidth = display.getMode().getPhysicalWidth();
            physicalHeight = display.getMode().getPhysicalHeight();
        }

        /**
         * Any difference in display, rotation, physical mode size, window bounds or the listed
         * configuration fields counts as a change; a missing display returns false.
         */
        boolean matches(Activity activity) {
            var display = activity.getDisplay();
            var current = activity.getResources().getConfiguration();
            return display != null && display.getDisplayId() == displayId
                    && display.getRotation() == rotation
                    && display.getMode().getPhysicalWidth() == physicalWidth
                    && display.getMode().getPhysicalHeight() == physicalHeight
                    && bounds.equals(activity.getWindowManager()
                    .getCurrentWindowMetrics().getBounds())
                    && maximumBounds.equals(activity.getWindowManager()
                    .getMaximumWindowMetrics().getBounds())
                    && current.orientation == configuration.orientation
                    && current.densityDpi == configuration.densityDpi
                    && current.screenWidthDp == configuration.screenWidthDp
                    && current.screenHeightDp == configuration.screenHeightDp
                    && current.smallestScreenWidthDp
                    == configuration.smallestScreenWidthDp;
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onDisplayAdded(int id) {}
    /**
     * A removed display reaches matches(), which fails when the game's display is gone or has a
     * different id.
     */
    @Override public void onDisplayRemoved(int id) { onDisplayChanged(id); }
}
