/*
 * Checks the OEG module's verification calls against the fake game server. isVerified queries the
 * user check endpoint and remembers verified users. verify opens MRGSOEGAuthActivity, which closes
 * with a callback after a page event, back or up, or a server answer. Each test clears the
 * module's static instance first, so the module stays uninitialized until core.start. Callbacks
 * append to heard, and check and open read only the entries added after their own call; await
 * pumps the main looper so that posted callbacks run.
 */
package games.my.mrgs.oeg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.AuthHelperForegroundService;
import games.my.mrgs.oeg.internal.ui.MRGSOEGAuthActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OegTest {
  /**
   * Path of the user check request; each case registers its answer on this path.
   */
  private static final String CHECK = "/" + CoreTestRule.APP_ID + "/oeg/user/check";
  private static final String URL = "https://example.org/verify";
  @Rule public final CoreTestRule core = new CoreTestRule();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One entry per callback: the verified flag and the error for isVerified, and the error alone
   * for verify.
   */
  private final List<Object[]> heard = new ArrayList<>();
  private Activity game;

  @Before
  public void freshModule() throws Exception {
    // Clears the singleton by reflection; without this, a module started in an earlier test would
    // answer these calls.
    java.lang.reflect.Field instance = MRGSOEG.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    game = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private static String reply(int verify) {
    // error_code 0 means success; verify 1 marks the user as verified and 0 as not, and verify_url
    // is the page the auth screen loads.
    return "{\"response\":{\"error_code\":0,\"verify\":" + verify + ",\"verify_url\":\"" + URL + "\"}}";
  }

  private void await(BooleanSupplier done) throws InterruptedException {
    // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s; the final
    // assertion fails the test if the condition never held.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  private Object[] check(String userId) throws InterruptedException {
    // Remembers the current count so that the entry returned is the one produced by this call.
    int n = heard.size();
    MRGSOEG.getInstance().isVerified(userId, (v, e) -> heard.add(new Object[] {v, e}));
    await(() -> heard.size() > n);
    return heard.get(n);
  }

  private static int code(Object error) {
    return ((MRGSError) error).getCode();
  }

  @Test
  public void beforeStartEveryCallAnswersNotInitialized() {
    MRGSOEG oeg = MRGSOEG.getInstance();
    // Before core.start, every entry point, with or without a user id, answers NOT_INITIALIZED at
    // once with no verified value.
    oeg.isVerified((v, e) -> heard.add(new Object[] {v, e}));
    oeg.isVerified("u1", (v, e) -> heard.add(new Object[] {v, e}));
    oeg.verify(game, e -> heard.add(new Object[] {null, e}));
    oeg.verify(game, "u1", e -> heard.add(new Object[] {null, e}));
    assertEquals(4, heard.size());
    for (Object[] h : heard) {
      assertNull(h[0]);
      assertEquals(MRGSOEGError.NOT_INITIALIZED.getCode(), code(h[1]));
    }
  }

  @Test
  public void isVerifiedAsksServerAndKeepsVerifiedUsers() throws Exception {
    core.start(app, null);
    core.server.answer(CHECK, 200, reply(0));
    // With verify 0 the answer is false with no error, and the request carries the user id and the
    // app version.
    assertArrayEquals(new Object[] {false, null}, check("u1"));
    assertEquals("u1", core.server.requests().get(0).query.get("userId"));
    assertEquals("1.0", core.server.requests().get(0).query.get("appVersion"));
    core.server.answer(CHECK, 200, reply(1));
    assertArrayEquals(new Object[] {true, null}, check("u1"));
    // This third call gets true without a request, since only two requests reach the server; the
    // empty id fails with USER_ID_REQUIRED before any request is made.
    assertArrayEquals(new Object[] {true, null}, check("u1"));
    assertEquals(MRGSOEGError.USER_ID_REQUIRED.getCode(), code(check("")[1]));
    assertEquals(2, core.server.requests().size());
  }

  @Test
  public void failuresMapToErrors() throws Exception {
    core.start(app, null);
    core.server.answer(CHECK, 500, "down");
    assertEquals(MRGSOEGError.HTTP_ERROR.getCode(), code(check("u1")[1]));
    // A nonzero error_code from the server becomes an MRGSError in domain com.oeg with that same
    // code.
    core.server.answer(CHECK, 200, "{\"response\":{\"error_code\":7,\"message\":\"banned\"}}");
    MRGSError error = (MRGSError) check("u1")[1];
    assertEquals("com.oeg", error.getDomain());
    assertEquals(7, error.getCode());
    // With the server closed, the request cannot connect, and that maps to NO_CONNECTION.
    core.server.close();
    assertEquals(MRGSOEGError.NO_CONNECTION.getCode(), code(check("u1")[1]));
  }

  private ActivityController<MRGSOEGAuthActivity> open() throws InterruptedException {
    MRGSOEG.getInstance().verify(game, "u1", e -> heard.add(new Object[] {e}));
    Intent intent = shadowOf(game).getNextStartedActivity();
    ActivityController<MRGSOEGAuthActivity> screen = Robolectric.buildActivity(MRGSOEGAuthActivity.class, intent).setup();
    WebView web = screen.get().findViewById(R.id.web_view);
    // Waits until the page has loaded the verify URL, or until the screen is finishing, which
    // happens when the server already reports the user as verified.
    await(() -> URL.equals(shadowOf(web).getLastLoadedUrl()) || screen.get().isFinishing());
    return screen;
  }

  private Object closed(ActivityController<MRGSOEGAuthActivity> screen) {
    assertTrue(screen.get().isFinishing());
    // Destroying the screen and idling lets the module deliver its callback; exactly one callback
    // per screen is required.
    screen.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, heard.size());
    return heard.remove(0)[0];
  }

  @Test
  public void verifyOpensScreenThatPageOrServerCloses() throws Exception {
    core.start(app, null);
    core.server.answer(CHECK, 200, reply(0));
    ActivityController<MRGSOEGAuthActivity> screen = open();
    MRGSOEGAuthActivity.JsBridge bridge = (MRGSOEGAuthActivity.JsBridge)
        shadowOf(screen.get().webView).getJavascriptInterface("MRGSOeg");
    // Success followed by cancel on the same screen yields a single callback with no error, so the
    // first event decides.
    bridge.onRegistrationEvent("{\"event\":\"registrationSuccess\"}");
    bridge.onRegistrationEvent("{\"event\":\"registrationCancel\"}");
    assertNull(closed(screen));
    screen = open();
    ((MRGSOEGAuthActivity.JsBridge) shadowOf(screen.get().webView).getJavascriptInterface("MRGSOeg"))
        .onRegistrationEvent("{\"event\":\"registrationCancel\"}");
    assertEquals(MRGSOEGError.USER_CANCELED.getCode(), code(closed(screen)));
    core.server.answer(CHECK, 200, reply(1));
    // With verify 1 the screen closes without any page event and reports success.
    assertNull(closed(open()));
    // Once the user is verified, verify answers synchronously and opens no screen.
    MRGSOEG.getInstance().verify(game, "u1", e -> heard.add(new Object[] {e}));
    assertNull(shadowOf(game).getNextStartedActivity());
    assertArrayEquals(new Object[] {null}, heard.get(0));
  }

  @Test
  public void backAndUpCancelUnlessBlockedAndLeavingKeepsService() throws Exception {
    core.start(app, null);
    core.server.answer(CHECK, 200, reply(0));
    ActivityController<MRGSOEGAuthActivity> screen = open();
    screen.get().getOnBackPressedDispatcher().onBackPressed();
    assertEquals(MRGSOEGError.USER_CANCELED.getCode(), code(closed(screen)));
    screen = open();
    screen.get().onSupportNavigateUp();
    assertEquals(MRGSOEGError.USER_CANCELED.getCode(), code(closed(screen)));

    MRGSOEG.getInstance().setBlockManualClose(true);
    screen = open();
    screen.get().getOnBackPressedDispatcher().onBackPressed();
    screen.get().onSupportNavigateUp();
    assertFalse(screen.get().isFinishing());
    screen.userLeaving();
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(AuthHelperForegroundService.class.getName(), service.getComponent().getClassName());
    AuthHelperForegroundService running = Robolectric.buildService(AuthHelperForegroundService.class, service).create().get();
    // Robolectric's create() does not call onStartCommand, so it is called here to let the service
    // post its foreground notification.
    running.onStartCommand(service, 0, 1);
    assertNotNull(shadowOf(running).getLastForegroundNotification());
    screen.pause().stop().restart().start().resume();
    assertEquals(service.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    assertTrue(heard.isEmpty());
  }
}
