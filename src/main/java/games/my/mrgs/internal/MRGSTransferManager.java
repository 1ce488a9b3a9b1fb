package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.exceptions.MRGSHttpException;
import games.my.mrgs.internal.utils.HttpUtils;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends requests to the game server, one after another in the background, and hands each reply
 * (on that background thread) to the delegate registered under the request's action.
 */
public final class MRGSTransferManager {
  private static final Queue<MRGSMap> buffer = new ConcurrentLinkedQueue<>();

  private MRGSTransferManager() {
  }

  /** What a module registers (MRGServiceImpl.registerTransferManagerDelegate) to get replies. */
  public interface MRGSTransferManagerDelegate {
    /** The server's reply text to request (with its "SENDING_PARAMS", as added). */
    void uploadFinished(String reply, MRGSMap request);

    /** The request failed: the server answered with an error status, or no answer came. */
    void uploadFailed(MRGSMap post, String error, MRGSMap request);
  }

  /**
   * Queues request: request["GET"] holds the query fields (among them "action"), request["POST"]
   * (if any) the form fields, request["SENDING_PARAMS"] the sender's own marks. Sent once the core
   * has started.
   */
  public static void addToSendingBuffer(MRGSMap request) {
    buffer.add(request);
    sendBuffered();
  }

  static void sendBuffered() {
    if (MRGServiceImpl.getInstance().getHost() == null) {
      return;
    }
    ThreadUtils.getSerialExecutor().execute(() -> {
      MRGSMap request;
      while ((request = buffer.poll()) != null) {
        send(request);
      }
    });
  }

  private static void send(MRGSMap request) {
    MRGServiceImpl service = MRGServiceImpl.getInstance();
    MRGServiceParams params = service.getParams();
    MRGSMap get = (MRGSMap) request.get("GET");
    MRGSMap post = (MRGSMap) request.get("POST");
    Object action = get.get("action");
    MRGSTransferManagerDelegate delegate = service.getTransferManagerDelegate(action != null ? action.toString() : null);

    HttpRequest.Builder builder = new HttpRequest.Builder();
    builder.url(service.getHost().makeEndpoint(params.getAppId(), "/api") + "?" + encode(get));
    if (post != null) {
      builder.post(encode(post));
    }
    String error;
    try {
      HttpResponse response = HttpUtils.makeHttpRequest(builder.build());
      if (response.isSuccessful()) {
        String reply = response.body() != null ? response.body() : "";
        MRGSLog.vp("MRGSTransferManager " + action + " reply: " + reply);
        if (delegate != null) {
          delegate.uploadFinished(reply, request);
        }
        return;
      }
      error = "server code: " + response.code() + ", server message: " + HttpUtils.getErrorMessage(response);
    } catch (MRGSHttpException e) {
      error = "no connection: " + e.getMessage();
    }
    MRGSLog.error("MRGSTransferManager " + action + " failed, " + error);
    if (delegate != null) {
      delegate.uploadFailed(post, error, request);
    }
  }

  /** Form-encodes fields. */
  private static String encode(Map<?, ?> fields) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<?, ?> entry : fields.entrySet()) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(urlEncode(String.valueOf(entry.getKey()))).append('=').append(urlEncode(Objects.toString(entry.getValue(), "")));
    }
    return sb.toString();
  }

  private static String urlEncode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }
}
