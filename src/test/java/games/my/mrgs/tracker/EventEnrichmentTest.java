/*
 * Sets known package versions, secure settings and an AppsFlyer id, then checks what
 * EventEnrichment.enrich adds to an event. enrich hands the same event object to the callback,
 * filled from the core's device, session, user and app state. A second call checks that the device
 * id stays stable and that a cleared AppsFlyer id is left out rather than written.
 */
package games.my.mrgs.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventEnrichmentTest {
  @Rule public final CoreTestRule core = new CoreTestRule();

  @Test
  public void fillsEventFromCore() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    // Fixed version values so appVersion and appBuild can be compared; the long code 42 arrives as
    // the string "42".
    info.versionName = "1.2.3";
    info.setLongVersionCode(42);
    // advertising_id and ANDROID_ID in secure settings become idfa and idfv.
    Settings.Secure.putString(context.getContentResolver(), "advertising_id", "ad-1");
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "vendor-1");
    MRGServiceImpl service = core.start(context, null);
    service.setAppsFlyerId("af-1");
    MRGSUsers.getInstance().setCurrentUserId("user-7");

    List<JSONObject> got = new ArrayList<>();
    JSONObject event = new JSONObject().put("name", "level_up");
    // eventTime is in seconds, so the current time is divided by 1000 and compared within 5 s.
    long now = System.currentTimeMillis() / 1000;
    EventEnrichment.enrich(event, got::add);
    assertSame(event, got.get(0));
    // 36 characters is the length of a UUID in text form.
    assertEquals(36, event.getString("deviceId").length());
    assertEquals(MRGSApplicationImpl.getInstance().getSessionId(), event.get("sessionId"));
    assertEquals("user-7", event.get("userId"));
    // Only the current user id is set, so no mygamesUserId is added.
    assertFalse(event.has("mygamesUserId"));
    assertEquals("ad-1", event.get("idfa"));
    assertEquals("vendor-1", event.get("idfv"));
    assertEquals(Locale.getDefault().getCountry(), event.get("country"));
    assertEquals(Locale.getDefault().getLanguage(), event.get("language"));
    assertEquals("1.2.3", event.get("appVersion"));
    assertEquals("42", event.get("appBuild"));
    assertTrue(Math.abs(event.getLong("eventTime") - now) < 5);
    assertEquals(Build.VERSION.RELEASE, event.get("systemVersion"));
    assertEquals("af-1", event.get("appsflyerId"));
    assertEquals("level_up", event.get("name"));

    service.setAppsFlyerId(null);
    JSONObject next = new JSONObject();
    EventEnrichment.enrich(next, got::add);
    assertSame(next, got.get(1));
    assertEquals(event.get("deviceId"), next.get("deviceId"));
    assertFalse(next.has("appsflyerId"));
  }
}
