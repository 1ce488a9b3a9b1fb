/*
 * Checks that a buffered request reaches the rule's server with its query and form fields, and
 * that the reply goes to the delegate registered for the "ping" action. Also checks that a 500
 * answer, or a closed server, goes to uploadFailed. The delegate is registered in @Before, which
 * runs after the rule has reset the core. It records each call in a list that tolerates additions
 * from other threads.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import games.my.mrgs.CoreTestRule;
import games.my.mrgs.MRGSMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {
  @Rule public final CoreTestRule core = new CoreTestRule();
  private final List<Object[]> calls = new CopyOnWriteArrayList<>();

  @Before
  public void registerDelegate() {
    MRGServiceImpl.getInstance().registerTransferManagerDelegate("ping", new MRGSTransferManager.MRGSTransferManagerDelegate() {
      @Override public void uploadFinished(String reply, MRGSMap request) {
        calls.add(new Object[] {"finished", reply, request});
      }

      @Override public void uploadFailed(MRGSMap post, String error, MRGSMap request) {
        calls.add(new Object[] {"failed", error, request, post});
      }
    });
  }

  /**
   * GET holds the action and the query fields, POST holds the form fields, including a space and
   * an ampersand that must survive encoding, and SENDING_PARAMS carries the sending options.
   */
  private static MRGSMap request(String action) {
    MRGSMap get = new MRGSMap("action", action);
    get.put("page", 2);
    MRGSMap request = new MRGSMap("GET", get);
    request.put("POST", new MRGSMap("name", "a b&c"));
    request.put("SENDING_PARAMS", new MRGSMap("mark", true));
    return request;
  }

  @Test
  public void requestReachesServerAndReplyReachesDelegate() throws Exception {
    core.server.answer("ping", 200, "{\"response\":{\"n\":1}}");
    core.start(RuntimeEnvironment.getApplication(), null);
    MRGSMap request = request("ping");
    MRGSTransferManager.addToSendingBuffer(request);
    core.awaitTransfers();

    // Timeout 0 suffices here, since awaitTransfers has already waited for the send.
    GameServer.Request got = core.server.await("ping", 0);
    assertEquals("POST", got.method);
    // Requests go by POST to the app id's "/api" path, with page in the query and name decoded
    // from the form.
    assertEquals("/" + CoreTestRule.APP_ID + "/api", got.path);
    assertEquals("2", got.query.get("page"));
    assertEquals("a b&c", got.form.get("name"));
    assertEquals(1, calls.size());
    assertArrayEquals(new Object[] {"finished", "{\"response\":{\"n\":1}}", request}, calls.get(0));
  }

  @Test
  public void serverErrorOrNoServerReachesUploadFailed() throws Exception {
    MRGSMap early = request("ping");
    MRGSTransferManager.addToSendingBuffer(early); // before the start: kept until it
    core.server.answer("ping", 500, "boom");
    core.start(RuntimeEnvironment.getApplication(), null);
    core.awaitTransfers();
    assertEquals("failed", calls.get(0)[0]);
    // The error text must mention the 500 status; the call also hands back the original request
    // and its POST map.
    assertTrue((String) calls.get(0)[1], ((String) calls.get(0)[1]).contains("500"));
    assertSame(early, calls.get(0)[2]);
    assertSame(early.get("POST"), calls.get(0)[3]);

    // With the server closed, the next request fails too, and the server still counts only the
    // first one.
    core.server.close();
    MRGSTransferManager.addToSendingBuffer(request("ping"));
    core.awaitTransfers();
    assertEquals(2, calls.size());
    assertEquals("failed", calls.get(1)[0]);
    assertEquals(1, core.server.requests().size());
  }
}
