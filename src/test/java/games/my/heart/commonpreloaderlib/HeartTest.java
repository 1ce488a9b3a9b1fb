/*
 * Robolectric checks of the preloader and game activities. They cover several paths: a launcher
 * start that hands off to GameActivity, a repeated launcher start, a splash override, an external
 * OBB downloader that decides when the game starts, the hang supervisor thread, plug-ins on the
 * game activity and orientation meta-data. Tests share static state: the resolver's cached
 * settings and the app's meta-data are reset by the @After method, and Recorder's static call list
 * is cleared by the test that reads it.
 */
package games.my.heart.commonpreloaderlib;

import static android.content.pm.ActivityInfo.*;
import static games.my.heart.commonpreloaderlib.R.id.*;
import static games.my.heart.commonpreloaderlib.ScreenOrientationResolver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.res.Resources;
import android.os.*;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import games.my.heart.obbdownloaderinterface.*;
import games.my.heart.plugininterface.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** launchesGame is the README's run of the app. */
@RunWith(RobolectricTestRunner.class)
public class HeartTest {
    /**
     * Returns an uncreated controller, so a test can adjust the activity's shadow before create or
     * setup; the "unity" extra "-x" is what later shows up in the logged command line.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("unity", "-x"));
    }

    /**
     * Snapshot of the live threads named "ANRSupervisor"; comparing snapshots taken before and
     * after a launch shows whether that launch started a new supervisor.
     */
    static Set<Thread> supervisors() {
        Set<Thread> all = new HashSet<>(Thread.getAllStackTraces().keySet());
        all.removeIf(t -> !t.getName().equals("ANRSupervisor"));
        return all;
    }

    static int splash(Activity a) {
        // getCreatedFromResId gives the resource id the splash drawable was loaded from, so tests
        // can compare it with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test public void launchesGame() {
        PreloadActivity a = launch(PreloadActivity.class).setup().get();
        // With no app override the preloader shows its own splash, and all four downloader widgets
        // stay hidden.
        assertEquals(R.drawable.splash, splash(a));
        for (int id : new int[] {obbDownloaderProgress, obbDownloaderCellInfo,
                obbDownloaderStatus, obbDownloaderPauseButton})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is seen once.
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("-x", game.getStringExtra("unity"));
        // Masking with FLAG_ACTIVITY_NO_ANIMATION gives a non-zero value only if the preloader set
        // that flag on the game intent.
        assertNotEquals(0, game.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        assertEquals(0, shadowOf(a).getOverriddenActivityTransition(0).enterAnim);
        assertTrue(a.isFinishing());
        // Starting GameActivity with the forwarded intent must log a first "Unity" line that
        // begins with the command line built from the "-x" extra.
        Robolectric.buildActivity(GameActivity.class, game).setup();
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.startsWith("command line: -x"));
    }

    @Test public void secondLauncherStartFinishes() {
        Set<Thread> before = supervisors();
        ActivityController<PreloadActivity> c = launch(PreloadActivity.class);
        // Marking the activity as not the task root before create makes it behave as a second
        // launcher start.
        shadowOf(c.get()).setIsTaskRoot(false);
        // create alone is enough for the preloader to finish.
        assertTrue(c.create().get().isFinishing());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        // Every supervisor alive now already existed before, so this launch started no supervisor
        // thread.
        assertTrue(before.containsAll(supervisors()));
    }

    public static class Branded extends PreloadActivity { // its app has a drawable preloader_splash
        Resources res;
        @Override public Resources getResources() {
            Resources r = super.getResources();
            // Built on the first call and reused afterwards, from the same assets, metrics and
            // configuration. Only the name "preloader_splash" maps to a platform star drawable;
            // every other lookup goes to the real resources.
            return res != null ? res : (res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override public int getIdentifier(String name, String type, String pkg) {
                    return name.equals("preloader_splash") ? android.R.drawable.star_big_on
                            : super.getIdentifier(name, type, pkg);
                }
            });
        }
    }

    @Test public void appSplashReplacesDefault() {
        // The preloader resolves "preloader_splash" by name and, when found, shows it instead of
        // R.drawable.splash.
        assertEquals(android.R.drawable.star_big_on, splash(launch(Branded.class).setup().get()));
    }

    /** Registered in downloader/META-INF/services, a library the test puts on the class path. */
    public static class Downloader implements IObbDownloader {
        /**
         * Points at the instance created most recently, which the downloaderRunsLaunch test uses
         * to reach the callbacks after service loading creates the object.
         */
        static Downloader last;
        /**
         * Records the activity, the view ids, the lifecycle markers and the permission request
         * codes, in call order.
         */
        final List<Object> calls = new ArrayList<>();
        Callbacks callbacks;

        @Override public void Init(Activity a, Context c, Callbacks cb, IObbDownloaderSettings s) {
            last = this;
            callbacks = cb;
            calls.add(a);
            // The order of these getters fixes the order of view ids expected in
            // downloaderRunsLaunch.
            for (View v : List.of(s.getPauseButton(), s.getStatusText(), s.getProgressBar(), s.getCellInfo(),
                    s.getWifiButton(), s.getCellButton(), s.getCellInfoText())) calls.add(v.getId());
        }
        @Override public void OnStart() { calls.add("start"); }
        @Override public void OnStop() { calls.add("stop"); }
        @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) { calls.add(code); }
    }

    @Test public void downloaderRunsLaunch() {
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        // The "/downloader/" resource directory becomes visible only through the context class
        // loader during setup, so the registration is found only then. The finally block restores
        // the previous loader for later tests.
        t.setContextClassLoader(new URLClassLoader(new URL[] {getClass().getResource("/downloader/")}, cl));
        ActivityController<PreloadActivity> c;
        try { c = launch(PreloadActivity.class).setup(); } finally { t.setContextClassLoader(cl); }
        PreloadActivity a = c.get();
        // The permission result reaches the downloader with code 7, and no game has started yet.
        a.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The game starts only when the downloader's callback asks for it.
        Downloader.last.callbacks.startMainActivity();
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // pause then stop yields the downloader's OnStop. "start" was recorded during setup,
        // before code 7.
        c.pause().stop();
        assertEquals(List.of(a, obbDownloaderPauseButton, obbDownloaderStatus, obbDownloaderProgress, obbDownloaderCellInfo,
                obbDownloaderBtnWifi, obbDownloaderBtnCell, textView, "start", 7, "stop"), Downloader.last.calls);
    }

    static boolean hung() {
        // The report includes the main thread's stack, whose frames carry this test's method name
        // while it sleeps.
        return ShadowLog.getLogsForTag("ANRSupervisor").stream().anyMatch(l -> l.type == Log.ERROR
                && l.msg.contains("supervisorReportsHang")); // the main thread's stack
    }

    @Test public void supervisorReportsHang() throws Exception {
        launch(PreloadActivity.class).setup(); // pings every 2 s, waits 3 s
        ShadowLog.clear(); // a cold start may be slow enough to be reported
        // For 2.6 s the main looper is idled every 10 ms. That is longer than one 2 s ping
        // interval, so at least one ping is answered and nothing may be reported.
        for (long end = System.currentTimeMillis() + 2600; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle(); // the main thread answers
        assertFalse(hung());
        // With the looper no longer idled, a ping goes unanswered. At about 2 s plus the 3 s wait,
        // a report should come near 5 s, well inside the 9 s bound polled every 50 ms.
        for (long end = System.currentTimeMillis() + 9000; !hung() && System.currentTimeMillis() < end; )
            Thread.sleep(50); // the main thread hangs
        assertTrue(hung());
    }

    /** Plug-ins registered in META-INF/services: this one throws and adds " -p". */
    public static class Plugin implements IActivityPlugin, IUnityCommandLinePlugin {
        /**
         * Every activity callback goes through call, so Plugin throws while Recorder overrides
         * call to record. The game still starts despite Plugin's exceptions.
         */
        void call(String c) { throw new IllegalStateException(c); }
        public void onActivityCreate(Activity a, Bundle b) { call("create"); }
        public void onActivityStart(Activity a) { call("start"); }
        public void onActivityStop(Activity a) { call("stop"); }
        public void onActivityDestroy(Activity a) { call("destroy"); }
        /**
         * With request code 5 and RESULT_OK (-1) this records "result 5 -1".
         */
        public void onActivityResult(Activity a, int q, int r, Intent d) { call("result " + q + " " + r); }
        public String updateUnityCommandLineArguments(Activity a, String line) { return line + " -p"; }
    }

    public static class Recorder extends Plugin {
        static final List<String> calls = new ArrayList<>();
        @Override void call(String c) { calls.add(c); }
        /**
         * Returning null for the command line; the expected "-x -p -l" shows that a null result
         * leaves the line unchanged.
         */
        @Override public String updateUnityCommandLineArguments(Activity a, String line) { return null; }
    }

    public static class Last implements IUnityCommandLinePlugin {
        /**
         * Appends " -l"; the expected line needs Plugin's " -p" applied before this suffix.
         */
        public String updateUnityCommandLineArguments(Activity a, String line) { return line + " -l"; }
    }

    @Test public void pluginsFollowGame() {
        // The list is static and outlives earlier tests, so it is emptied first.
        Recorder.calls.clear();
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra("unity", "-x")).setup();
        Intent pick = new Intent("pick");
        c.get().startActivityForResult(pick, 5);
        // Delivers the result to the activity as onActivityResult with request 5, which reaches
        // the plug-ins.
        shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, null);
        c.pause().stop().destroy();
        assertEquals(List.of("create", "start", "result 5 -1", "stop", "destroy"), Recorder.calls);
        assertEquals("command line: -x -p -l", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    /**
     * After every test, clears the meta-data and the resolver's cache so orientation settings do
     * not leak into the next test.
     */
    @After public void metaData() throws Exception { metaData(null, null); }

    /** Sets the app's meta-data; the resolver reads it once a process: it forgets what it read. */
    static void metaData(Object screen, Object large) throws Exception {
        Bundle b = new Bundle();
        // Values go in with putObject, so either orientation names or Integer constants can be
        // stored; a null argument leaves that key out.
        if (screen != null) b.putObject(SCREEN_ORIENTATION_META_DATA, screen);
        if (large != null) b.putObject(LARGE_SCREEN_ORIENTATION_META_DATA, large);
        // Clearing the static sSettings makes the resolver read the new meta-data the next time it
        // is used.
        Field f = ScreenOrientationResolver.class.getDeclaredField("sSettings");
        f.setAccessible(true);
        f.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // The package manager shadow's package info is what the app's meta-data is read from.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = b;
    }

    static void resize(ActivityController<?> c, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        // Delivers the configuration built from the new qualifiers to the controller's activity.
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    @Test public void preloadOrientationFromNames() throws Exception {
        metaData("sensorPortrait", "sensorLandscape");
        ActivityController<PreloadActivity> c = launch(PreloadActivity.class).setup();
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, c.get().getRequestedOrientation());
        // 800x1280 dp counts as a large screen here, so the large-screen value replaces the
        // default.
        resize(c, "w800dp-h1280dp");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, c.get().getRequestedOrientation());
    }

    @Test public void gameOrientationFromIntegers() throws Exception {
        metaData(SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE);
        // The qualifiers are set before setup, so the very first request already uses the
        // large-screen value.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
        resize(c, "w360dp-h640dp");
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, c.get().getRequestedOrientation());
    }

    @Test public void unknownOrientationLeavesRequests() throws Exception {
        // An unknown name sets nothing, so the activity's own later request stands.
        metaData("sideways", null);
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        g.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, g.getRequestedOrientation());
    }

    @Test public void resolverRules() {
        // A Float is neither a name nor an integer, so it parses to NOT_SET.
        assertEquals(NOT_SET, parse(1f));
        // With no large-screen value, a large screen falls back to the default orientation 1.
        assertEquals(1, ScreenOrientationResolver.resolve(1, NOT_SET, true));
    }

    @Test public void commandLineRunnerSkipsFaults() {
        List<String> failed = new ArrayList<>();
        // In order, the loader yields a null, a plug-in that throws, one that appends " -ok", and
        // then a ServiceConfigurationError raised during iteration, because map runs lazily.
        Iterable<IUnityCommandLinePlugin> loader = () -> Stream.<Supplier<IUnityCommandLinePlugin>>of(
                () -> null, () -> (a, l) -> { throw new IllegalStateException(); }, () -> (a, l) -> l + " -ok",
                () -> { throw new ServiceConfigurationError("bad entry"); }).map(Supplier::get).iterator();
        // Only the working plug-in changes the line; each fault is passed to the callback with a
        // name.
        assertEquals("-x -ok", UnityCommandLinePluginRunner.update(null, "-x", loader, (n, e) -> failed.add(n)));
        // Index 1 is the throwing lambda, whose class name starts with HeartTest's. Removing it
        // leaves the two fixed names for the null entry and the loader error.
        assertTrue(failed.remove(1).startsWith(HeartTest.class.getName()));
        assertEquals(List.of("<null>", "<ServiceLoader>"), failed);
    }
}
