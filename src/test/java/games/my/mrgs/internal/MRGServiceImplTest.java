/*
 * Checks that the core's lifecycle tracking reaches a module. A Recorder is put straight into the
 * core's private modules list before start, and it logs config, app-start, activity-start,
 * notification and user callbacks. The test expects the module config first, one app start, a
 * start for each activity start, and a notification read from and then removed from the intent
 * extra. It also expects one user change for a repeated id, and the app to stay active while any
 * activity is started.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceImplTest {
  @Rule public final CoreTestRule core = new CoreTestRule();

  /** A module as the core holds one; the modules in MRGSModules come with their own packages. */
  static final class Recorder extends MRGSLifecycleModule
      implements NotificationListener, UserChangeListener, MRGSRemoteConfig.OnUpdateConfigListener {
    final List<String> calls = new ArrayList<>();

    @Override public String getName() { return "Recorder"; }
    @Override public String getVersion() { return "1"; }
    @Override public String getBuild() { return "1"; }
    @Override public String getVersionString() { return "1:1"; }
    /**
     * Returning true marks the module as initialised.
     */
    @Override public boolean init(MRGService s, MRGServiceParams p,
                                  Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> m, Map<String, JSONObject> j) {
      return true;
    }
    @Override public void onAppStart(Activity a) { calls.add("appStart " + a.getTitle()); }
    @Override public void onStart(Activity a) { calls.add("start " + a.getTitle()); }
    @Override public void onNotificationClicked(MRGSMap info) { calls.add("notification " + info.get("ref")); }
    @Override public void onUserChanged(String userId) { calls.add("user " + userId); }
    @Override public void onConfigUpdated(MRGSConfig c) { calls.add("config " + c.getModuleConfig("X")); }
  }

  private static ActivityController<Activity> launch(String title, Intent intent) {
    // The title is set after create and before start, so the start callbacks see it.
    ActivityController<Activity> c = Robolectric.buildActivity(Activity.class, intent).create();
    c.get().setTitle(title);
    return c.start().resume();
  }

  @Test
  public void activityStartsReachLifecycleModulesAndAppActiveFollows() throws Exception {
    Recorder recorder = new Recorder();
    // The private modules list is reached by reflection; getInstance before start returns the
    // instance that start then uses.
    Field modules = MRGServiceImpl.class.getDeclaredField("modules");
    modules.setAccessible(true);
    ((List<MRGSModule>) modules.get(MRGServiceImpl.getInstance())).add(recorder);
    ActivityController<Activity> game = launch("game", new Intent());
    // Config {"X":{"a":1}} reaches the module as getModuleConfig("X") = {"a":1}.
    MRGServiceImpl service = core.start(game.get(), new JSONObject("{\"X\":{\"a\":1}}"));
    assertTrue(service.isInitialized());
    assertTrue(service.isAppActive());

    // Stopping the only activity makes the app inactive; starting it again restores activity and
    // reports another "start game".
    game.pause().stop();
    assertFalse(service.isAppActive());
    game.start();
    assertTrue(service.isAppActive());
    Intent opened = new Intent().putExtra(MRGServiceImpl.NOTIFICATION_EXTRA, "{\"ref\":\"support\"}");
    ActivityController<Activity> second = launch("second", opened);
    // The notification extra is removed once handled.
    assertFalse(second.get().getIntent().hasExtra(MRGServiceImpl.NOTIFICATION_EXTRA));
    second.pause().stop();
    // Stopping the second activity leaves the app active, because the game activity is still
    // started.
    assertTrue(service.isAppActive());
    MRGSUsers.getInstance().setCurrentUserId("u1");
    // Setting the same id twice reports only one change.
    MRGSUsers.getInstance().setCurrentUserId("u1");

    assertEquals(List.of("config {\"a\":1}", "appStart game", "start game", "start game",
        "notification support", "start second", "user u1"), recorder.calls);
  }
}
