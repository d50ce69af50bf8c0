/*
 * Starts every stand-in on 127.0.0.1 at the ports the app names: port 80 for updates.example
 * (config, version notes, home page) and api.t.sina.com.cn (Weibo API), 9550 for query.example,
 * 9940 for the MCCP gateway and HTTP session server (updates.example:9940/version/ too) and 9941
 * for its TCP session server. The app
 * reaches these host names through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.StubServers -Dexec.classpathScope=test
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServers {

  public static final int WEB_PORT = 80;
  public static final int QUERY_PORT = 9550;
  public static final int MCCP_PORT = 9940;
  public static final int MCCP_TCP_PORT = 9941;

  private static StubServers running;

  public final WeiboHost weibo = new WeiboHost();
  public final UpdateHost updates;
  private final HttpServer web;
  private final HttpServer query;
  private final HttpServer mccpHttp;
  public final MccpServer mccp;

  private StubServers(File stubsDir) throws IOException {
    updates = new UpdateHost(new File(stubsDir, "updates"));
    web = server(WEB_PORT);
    web.createContext("/config/", updates);
    web.createContext("/home.html", updates);
    web.createContext("/oauth/", weibo);
    web.createContext("/statuses/", weibo);
    query = server(QUERY_PORT);
    query.createContext("/", new QueryHost());
    mccpHttp = server(MCCP_PORT);
    mccpHttp.createContext("/version/", updates);
    mccp = new MccpServer(new File(stubsDir, "data/accounts.txt"), mccpHttp, MCCP_TCP_PORT);
    web.start();
    query.start();
    mccpHttp.start();
  }

  private static HttpServer server(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
    server.setExecutor(Executors.newCachedThreadPool());
    return server;
  }

  /** Starts the stand-ins once per JVM; stubsDir is the stubs/ folder. */
  public static synchronized StubServers start(File stubsDir) throws IOException {
    if (running == null) {
      running = new StubServers(stubsDir);
    }
    return running;
  }

  public static void main(String[] args) throws IOException {
    start(new File(args.length > 0 ? args[0] : "stubs"));
    System.out.println("stand-ins listening on 127.0.0.1:" + WEB_PORT + ", " + QUERY_PORT + ", " + MCCP_PORT + " (TCP " + MCCP_TCP_PORT + ")");
  }
}
