/*
 * Stand-in for the config and update host (updates.example): serves the files kept under
 * stubs/updates/ (config/201c.cfg, version/<v>_201c.txt, home.html) by their request path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class UpdateHost implements HttpHandler {

  private final File root;
  private final Map<String, byte[]> published = new HashMap<>();
  private final Map<String, Long> publishedAt = new HashMap<>();

  public UpdateHost(File root) {
    this.root = root;
  }

  /**
   * Publishes text at path in place of the file there (null takes the path down), as modified
   * now: a run's newer config or notes.
   */
  public synchronized void publish(String path, String text) {
    published.put(path, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    publishedAt.put(path, System.currentTimeMillis());
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    File file = new File(root, path);
    byte[] body;
    long lastModified;
    synchronized (this) {
      body = published.get(path);
      lastModified = published.containsKey(path) ? publishedAt.get(path) : file.lastModified();
    }
    if (body == null && (path.contains("..") || !file.isFile() || published.containsKey(path))) {
      send(exchange, 404, "text/plain", ("no such file: " + path).getBytes("UTF-8"));
      return;
    }
    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    http.setTimeZone(TimeZone.getTimeZone("GMT"));
    String modified = http.format(new Date(lastModified / 1000 * 1000));
    exchange.getResponseHeaders().set("Last-Modified", modified);
    if (modified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
      exchange.sendResponseHeaders(304, -1);
      exchange.close();
      return;
    }
    String type = path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain";
    send(exchange, 200, type, body != null ? body : Files.readAllBytes(file.toPath()));
  }

  static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
