/*
 * Stand-in for the game's server (a host, not part of this project): a small HTTP server on
 * 127.0.0.1 at a free port. It answers each request with what the test or run handed it through
 * answer/serve for the request's action (query field "action") or else its path, 404 for
 * anything not answered, and keeps what arrived. The core reaches it through
 * MRGServiceParams.setServerUrl(server.address()).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class GameServer implements AutoCloseable {

  /** A request that arrived. */
  public static final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;

    Request(String method, String path, Map<String, String> query, Map<String, String> form) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.form = form;
    }

    /** The action (a query field), or null. */
    public String action() {
      return query.get("action");
    }
  }

  private static final class Answer {
    final int status;
    final byte[] body;

    Answer(int status, byte[] body) {
      this.status = status;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final Map<String, Answer> answers = new HashMap<>();
  private final List<Request> requests = new ArrayList<>();

  private GameServer(HttpServer server) {
    this.server = server;
  }

  /** Starts a server on 127.0.0.1 at a free port. */
  public static GameServer start() {
    try {
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      GameServer server = new GameServer(http);
      http.createContext("/", server::handle);
      http.setExecutor(Executors.newCachedThreadPool());
      http.start();
      return server;
    } catch (IOException e) {
      throw new IllegalStateException("can't start the game server stand-in", e);
    }
  }

  /** "http://127.0.0.1:PORT". */
  public String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** From now on, requests with this action (or else this path) get status and body. */
  public synchronized void answer(String key, int status, String body) {
    answers.put(key, new Answer(status, body.getBytes(StandardCharsets.UTF_8)));
  }

  /** Serves bytes (a file) at path. */
  public synchronized void serve(String path, byte[] bytes) {
    answers.put(path, new Answer(200, bytes));
  }

  /** What arrived so far, in order. */
  public synchronized List<Request> requests() {
    return new ArrayList<>(requests);
  }

  /** The first request with this action (or path), waiting up to ms for it; null if none came. */
  public synchronized Request await(String key, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      for (Request r : requests) {
        if (key.equals(r.action()) || key.equals(r.path)) {
          return r;
        }
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return null;
      }
      wait(left);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
        ? parse(body) : new LinkedHashMap<>();
    Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
        parse(exchange.getRequestURI().getRawQuery()), form);
    Answer answer;
    synchronized (this) {
      requests.add(request);
      notifyAll();
      String action = request.action();
      answer = action != null && answers.containsKey(action) ? answers.get(action) : answers.get(request.path);
    }
    if (answer == null) {
      answer = new Answer(404, ("nothing at " + request.path).getBytes(StandardCharsets.UTF_8));
    }
    exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer.body);
    }
  }

  private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
    Map<String, String> fields = new LinkedHashMap<>();
    if (encoded == null || encoded.isEmpty()) {
      return fields;
    }
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
    }
    return fields;
  }
}
