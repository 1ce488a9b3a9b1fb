/*
 * Drives the notification handler the way a push provider would, and checks the results through
 * the fake game server, the notification manager and the started activities. Token tests call
 * onNewToken directly and poll the server's request log with tokens(count). Tap tests post a
 * support payload and follow the notification's content intent into PreloadActivity. They then
 * check that the support module opens the ticket URL. CoreTestRule starts and resets the core
 * between steps, and the provider token is cleared after every test so it cannot leak into the
 * next one.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import games.my.heart.commonpreloaderlib.GameActivity;
import games.my.heart.commonpreloaderlib.PreloadActivity;
import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.push.PushProvider;
import stubs.server.GameServer;

/** The push provider's part (its token, onNewToken, onRemoteMessageReceived) is played here. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  /**
   * Supplies the fake server whose request log every token check reads; that log survives reset(),
   * as the cumulative lists in the second test show.
   */
  @Rule public final CoreTestRule core = new CoreTestRule();
  private final Application app = RuntimeEnvironment.getApplication();

  @After public void noToken() { PushProvider.setToken(null); }

  private void newToken(String token) {
    // Reports a token under the stub provider's name; whether it is sent at once or stored depends
    // on the core's state at the time, as the second test traces.
    NotificationHandler.INSTANCE.onNewToken(app, new PushTokenInfo(PushProvider.NAME, token), NotificationDiagnosticInfo.class);
  }

  /** The tokens sent so far, waiting up to 5 s for count of them. */
  private List<String> tokens(int count) throws Exception {
    List<String> tokens = new ArrayList<>();
    // Polls up to 100 times with a 50 ms sleep after each pass, about 5 s in all, and stops once
    // count tokens are seen. The list is rebuilt from the whole log on every pass, so a token sent
    // twice appears twice and an exact-list assertion catches the resend. Fewer than count tokens
    // are returned without failing.
    for (int i = 0; i < 100 && tokens.size() < count; i++, Thread.sleep(50)) {
      tokens.clear();
      for (GameServer.Request r : core.server.requests()) {
        if ("deviceToken".equals(r.action())) tokens.add(r.form.get("deviceToken"));
      }
    }
    return tokens;
  }

  @Test public void providerTokenIsRegisteredAtStart() throws Exception {
    PushProvider.setToken("t1");
    core.start(app, null);
    // The deviceToken request carries the token together with the device's time zone and language
    // and a false test-device flag.
    Map<String, String> form = core.server.await("deviceToken", 5000).form;
    assertEquals("t1", form.get("deviceToken"));
    assertEquals(MRGSDevice.getInstance().getTimeZone(), form.get("timeZone"));
    assertEquals("false", form.get("testDevice"));
    assertEquals(MRGSDevice.getInstance().getLanguage(), form.get("language"));
  }

  /**
   * Traces tokens across three starts: t2 arrives before start and is sent at the first start; t3
   * arrives while no activity is up and is held; the second start sends only t3; the third start
   * sends nothing, so the list stays t2, t3.
   */
  @Test public void tokenNotSentIsStoredAndSentOnceAtNextStart() throws Exception {
    newToken("t2"); // core not started
    core.start(app, null);
    assertEquals(List.of("t2"), tokens(1));
    newToken("t3"); // started, no activity: app inactive
    // The wait gives t3 time to go out if it were going to; tokens(1) then returns at once because
    // t2 is already logged.
    Thread.sleep(1000);
    assertEquals(List.of("t2"), tokens(1));
    // Resetting drops the core's running state but not the stored t3, so the next start sends it.
    CoreTestRule.reset();
    core.start(app, null);
    assertEquals(List.of("t2", "t3"), tokens(2));
    CoreTestRule.reset();
    core.start(app, null);
    Thread.sleep(1000);
    assertEquals(List.of("t2", "t3"), tokens(2));
  }

  @Test public void newTokenWhileAppActiveIsSent() throws Exception {
    // A set-up activity makes the app active, so the new token goes out without a restart.
    core.start(Robolectric.buildActivity(Activity.class).setup().get(), null);
    newToken("t4");
    assertEquals(List.of("t4"), tokens(1));
  }

  /**
   * Core config with an empty MRGSMyGamesSupport section, which brings up the support module so it
   * can receive the tapped payload.
   */
  private static final JSONObject SUPPORT = new JSONObject(Map.of("MRGSMyGamesSupport", Map.of())); // a NotificationListener

  /** Shows a support message and returns the launcher that its tap opens, not yet created. */
  private ActivityController<PreloadActivity> showAndTap() {
    NotificationHandler.INSTANCE.onRemoteMessageReceived(app, Map.of("ref", "x")); // nothing to show
    NotificationHandler.INSTANCE.onRemoteMessageReceived(app,
        Map.of("message", "Hi", "id", "7", "ref", "support", "url", "https://example.org/t/7"));

    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Exactly one notification proves that the ref-only payload before it showed nothing.
    assertEquals(1, shadowOf(manager).size());
    Notification n = shadowOf(manager).getNotification(7);
    assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The notification's channel has to exist, since on API 26 and later a notification without
    // one is not shown.
    assertNotNull(manager.getNotificationChannel(n.getChannelId()));
    // The shown id 7 is recorded in the pending set of the mrgs_notifications preferences.
    assertEquals(Set.of("7"), app.getSharedPreferences("mrgs_notifications", 0).getStringSet("pending", null));

    // The saved intent behind the content intent is what a tap starts, so building the launcher
    // from it reproduces the tap.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(PreloadActivity.class.getName(), tap.getComponent().getClassName());
    // Left uncreated so the caller can set task-root state before onCreate runs.
    return Robolectric.buildActivity(PreloadActivity.class, tap);
  }

  private void assertTicketOpened() { // the support opens the ticket of the tapped payload, once
    assertEquals("https://example.org/t/7", shadowOf(app).getNextStartedActivity().getDataString());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /** As on a device: the launcher finishes in onCreate and is never started. */
  @Test public void tapWhileGameRunsReachesListeners() throws Exception {
    core.start(Robolectric.buildActivity(GameActivity.class).setup().get(), SUPPORT);
    // Forgets the activities started during setup, so assertTicketOpened sees only what the tap
    // starts.
    shadowOf(app).clearNextStartedActivities();
    ActivityController<PreloadActivity> launcher = showAndTap();
    // Not being task root puts the launcher on top of the running game's task, which is the case
    // where it finishes at once.
    shadowOf(launcher.get()).setIsTaskRoot(false);
    assertTrue(launcher.create().get().isFinishing());
    assertTicketOpened();
  }

  @Test public void tapOnColdStartReachesListenersThroughGameActivity() throws Exception {
    // With no game running, the launcher finishes and starts the game activity, which carries the
    // payload.
    PreloadActivity launcher = showAndTap().create().get();
    assertTrue(launcher.isFinishing());
    Intent game = shadowOf(app).getNextStartedActivity();
    // Starting the core with that game activity is what delivers the payload to the support
    // listener.
    core.start(Robolectric.buildActivity(GameActivity.class, game).create().get(), SUPPORT);
    assertTicketOpened();
  }

  @Test public void unshowablePayloadReportsErrorWithItsFields() throws Exception {
    core.start(app, null);
    NotificationHandler.INSTANCE.onRemoteMessageReceived(app, Map.of("message", "Hi", "id", "x"));
    Map<String, String> form = core.server.await("notificationShowError", 5000).form;
    assertEquals("Hi", form.get("message"));
    assertEquals("x", form.get("id"));
    assertEquals("3", form.get("notificationType"));
    // The id x cannot be parsed as a number; the parse failure is reported in the stack trace, and
    // nothing reaches the notification manager.
    assertTrue(form.get("stackTrace").contains("NumberFormatException"));
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }
}
