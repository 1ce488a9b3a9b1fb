/*
 * Checks the support module after core start: building it from params, the profile actions it
 * answers, opening a ticket URL from a tapped notification payload, and passing on the current
 * user id. support() reaches the instance behind the public wrapper so its fields can be read.
 * Replies are checked through the log, where the module reports them.
 */
package games.my.mrgs.support.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyGamesSupportTest {
  @Rule public final CoreTestRule core = new CoreTestRule();
  private final Application app = RuntimeEnvironment.getApplication();

  private static MyGamesSupport support() {
    return ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).base;
  }

  @Test
  public void startedWithParamsBuildsSupportAndAnswersProfileActions() throws Exception {
    String[] actions = {"deleteProfile", "support_deleteProfile", "cancelProfileDeletion", "support_cancelProfileDeletion"};
    for (String a : actions) core.server.answer(a, 200, "ok-" + a);
    // Registered after the ok answer for the same action, this 500 is the one that request
    // receives, as the failure line below shows.
    core.server.answer("support_cancelProfileDeletion", 500, "down");
    // Params alone, with no config section, are enough to build the support instance.
    core.start(app, null, MRGSMyGamesSupportParams.init());
    assertNotNull(support());
    // Sends each action as a GET through the sending buffer, the way other core code would.
    for (String a : actions) MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", a)));
    core.awaitTransfers();
    String log = "";
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) log += item.msg + "\n";
    // Both the plain and the support_ prefixed action names log under deleteProfile and
    // cancelProfileDeletion.
    assertTrue(log.contains("MyGamesSupport deleteProfile reply: ok-deleteProfile\n"));
    assertTrue(log.contains("MyGamesSupport deleteProfile reply: ok-support_deleteProfile\n"));
    assertTrue(log.contains("MyGamesSupport cancelProfileDeletion reply: ok-cancelProfileDeletion\n"));
    assertTrue(log.contains("MyGamesSupport cancelProfileDeletion failed: server code: 500"));
  }

  private Intent tap(String payload) {
    // An activity launched with the payload in NOTIFICATION_EXTRA plays the tap; the returned
    // intent is null when the support opened nothing.
    Intent intent = new Intent().putExtra(MRGServiceImpl.NOTIFICATION_EXTRA, payload);
    Robolectric.buildActivity(Activity.class, intent).create().start();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void tappedSupportNotificationOpensTicketUrl() throws Exception {
    core.start(app, new JSONObject("{\"MRGSMyGamesSupport\":{}}"));
    // Only a support ref with a url opens a view intent; another ref, or a missing url, opens
    // nothing.
    assertNull(tap("{\"ref\":\"other\",\"url\":\"https://example.org/t/1\"}"));
    assertNull(tap("{\"ref\":\"support\"}"));
    Intent opened = tap("{\"ref\":\"support\",\"url\":\"https://example.org/t/2\"}");
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.org/t/2", opened.getDataString());
  }

  @Test
  public void currentUserReachesSupport() {
    core.start(app, null);
    // Setting the user through MRGSUsers updates the support's userId field.
    MRGSUsers.getInstance().setCurrentUserId("u1");
    assertEquals("u1", support().userId);
  }
}
