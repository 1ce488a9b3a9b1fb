package games.my.mrgs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import stubs.server.GameServer;

/**
 * Shared test helper: starts the services core afresh for a test, pointed at a game server
 * stand-in, and clears the core's singletons before and after (Robolectric keeps static state
 * across test classes).
 *
 * <pre>
 * {@literal @}Rule public final CoreTestRule core = new CoreTestRule();
 * ...
 * core.server.answer("iuas_get_gamecenter", 200, "{\"response\":{...}}");   // before the request goes
 * core.start(activityOrContext, config, new MRGSGameCenterParams...);     // MRGService.service(...)
 * core.awaitTransfers();   // sent requests answered and handed to delegates, main looper idled
 * core.server.requests() / core.server.await("action", 5000)
 * </pre>
 * The core's app id is APP_ID; its server address is server.address(). A module's own singletons
 * are the module's tests' to reset.
 */
public final class CoreTestRule extends ExternalResource {
  public static final String APP_ID = "test-app";
  public static final String APP_SECRET = "test-secret";

  public GameServer server;

  @Override
  protected void before() throws Throwable {
    reset();
    server = GameServer.start();
  }

  @Override
  protected void after() {
    server.close();
    reset();
  }

  /** Starts the core (on the main thread) with this rule's server; config may be null. */
  public MRGServiceImpl start(Context context, JSONObject config, MRGSModuleParams... moduleParams) {
    MRGServiceParams params = MRGServiceParams.init(APP_ID, APP_SECRET);
    params.setServerUrl(server.address());
    MRGService.service(context, params, Arrays.asList(moduleParams), config != null ? config : new JSONObject());
    return MRGServiceImpl.getInstance();
  }

  /** Waits until every request sent so far is answered and handed on, then runs the main looper. */
  public void awaitTransfers() throws Exception {
    FutureTask<Void> marker = new FutureTask<>(() -> null);
    ThreadUtils.getSerialExecutor().execute(marker);
    marker.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clears the core's singletons and buffers. */
  public static void reset() {
    try {
      clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void clear() throws ReflectiveOperationException {
    setStatic(MRGServiceImpl.class, "instance", null);
    setStatic(MRGServiceImpl.class, "appContext", null);
    setStatic(MRGSUsers.class, "instance", null);
    ((Map<?, ?>) getStatic(MRGSIntegrationCheck.class, "infos")).clear();
    ((Collection<?>) getStatic(MRGSTransferManager.class, "buffer")).clear();
  }

  private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
    return field(type, name).get(null);
  }

  private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
    field(type, name).set(null, value);
  }
}
