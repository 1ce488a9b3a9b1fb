/*
 * Checks how the showcase module loads its campaign content through the transfer manager and the
 * fake server. The first test starts the core with a showcase config and checks that two activity
 * starts still cause a single load. The second test calls loadContent directly and reads the log
 * for each kind of failure. The module is a process-wide singleton, so its content is cleared
 * before each test.
 */
package games.my.mrgs.showcase.internal;

import static org.junit.Assert.*;

import android.app.Activity;
import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.showcase.MRGSShowcase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseModuleTest {
    @Rule public final CoreTestRule core = new CoreTestRule();
    private final MRGSShowcaseImpl showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();

    @Before public void clear() {
        showcase.content = null;
    }

    @Test public void firstAppStartLoadsContentOnceAndConfigArrives() throws Exception {
        core.server.answer("iuas_check_campaign", 200, "{\"response\":{\"campaigns\":[7]}}");
        core.start(RuntimeEnvironment.getApplication(), new JSONObject("{\"MRGSShowcase\":{\"k\":1}}"));
        // The module's section of the start config is available through the shared config.
        assertEquals(1, showcase.config.getModuleConfig("MRGSShowcase").getInt("k"));
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        // Waits for all queued transfers so that the request count below is final.
        core.awaitTransfers();
        // The game center, also in the build, sends its own request on each activity start.
        assertEquals(1, core.server.requests().stream().filter(r -> String.valueOf(r.action()).endsWith("_campaign")).count());
        // A zero timeout works because the request is already in the log.
        assertNotNull(core.server.await("iuas_check_campaign", 0));
        // Only the object under response is kept as content.
        assertEquals("{\"campaigns\":[7]}", showcase.content.toString());
    }

    @Test public void badRepliesFailAndUnmarkedRepliesAreLeftAlone() throws Exception {
        core.start(RuntimeEnvironment.getApplication(), null);
        String[] bad = {"not json", "{\"x\":1}"};
        for (String reply : bad) {
            core.server.answer("iuas_test_campaign", 200, reply);
            // Each bad reply logs its own failure line and leaves content null.
            showcase.loadContent(true);
            core.awaitTransfers();
        }
        showcase.loadContent(false); // not answered: 404
        core.awaitTransfers();
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log += item.msg + "\n";
        assertTrue(log.contains("MRGSShowcase content check failed: failed to parse json"));
        assertTrue(log.contains("MRGSShowcase content check failed: no 'response' in {\"x\":1}"));
        assertTrue(log.contains("MRGSShowcase content check failed: server code: 404"));
        assertNull(showcase.content);

        core.server.answer("iuas_test_campaign", 200, "{\"response\":{\"a\":2}}");
        // A reply to the same action sent by other code is ignored; only the module's own load
        // sets content, as the next two steps show.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "iuas_test_campaign")));
        core.awaitTransfers();
        assertNull(showcase.content);
        showcase.loadContent(true);
        core.awaitTransfers();
        assertEquals("{\"a\":2}", showcase.content.toString());
    }
}
