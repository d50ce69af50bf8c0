/*
 * Checks TCPNetManager directly. startAndSetTcpPort launches the app without logging in, waits for
 * a server URL and overwrites the server port, so the next TCPNetManager connects there from its
 * constructor; its connected flag and CoreControler.paused show the outcome. request builds a
 * request from one protocol line and a key, and the methods run in name order as the class comment
 * needs.
 */
package cn.syvilor.messenger.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.Request;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServers;

/**
 * The TCP transport against the stand-in's TCP port, at the address a gateway answer gives, and
 * against a socket of the test's own for a server that asks a resend or goes away. The refused
 * connect runs first: it leaves no reader thread behind to mark the connection lost later.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TcpTransportTest {

  private static void startAndSetTcpPort(int port) {
    AppHost.pointAtStubs(false);
    AppHost.launch();
    AppHost.follow(20000);
    AppHost.waitUntil(() -> CoreControler.clientInfo.getServerUrl() != null, 20000);
    // Must follow the wait, since a server URL has to exist first, and must come before the
    // TCPNetManager is built.
    CoreControler.clientInfo.setServerPort(String.valueOf(port));
  }

  private static Request request(String line, String key) {
    // Each line ends with CRLF; the key is set to the line's second field, as with 77 in RQGW.
    Request r = new Request((line + "\r\n").getBytes(), CoreControler.instance.netManager);
    r.key = key;
    return r;
  }

  @Test
  public void sendsTheQueuedRequestAndHandsTheReplyToItsHandler() {
    startAndSetTcpPort(StubServers.MCCP_TCP_PORT);
    TCPNetManager tcp = new TCPNetManager();
    assertTrue(tcp.connected);
    Request rqgw = new Request("RQGW 77 guest@mail.example 3.1 PICA 201c 7.1.0.12 TCP\r\n".getBytes(),
        CoreControler.instance.netManager);
    rqgw.key = "77";
    tcp.addRequest(rqgw);
    // The address from the reply turning up in clientInfo shows the reply reached its handler.
    AppHost.waitUntil(() -> "http://127.0.0.1:9941".equals(CoreControler.clientInfo.getServerUrl()), 10000);
    tcp.shutdown();
  }

  @Test
  public void anUnreachableAddressGivesUpAndMarksTheConnectionLost() {
    // Nothing listens on port 9 here, so the constructor's connect fails and must set paused.
    startAndSetTcpPort(9);
    assertFalse(CoreControler.paused);
    TCPNetManager tcp = new TCPNetManager();
    assertFalse(tcp.connected);
    assertTrue(CoreControler.paused);
  }

  /** A resend asked for a text that the manager no longer keeps (sent before a reset): later requests still go out. */
  @Test
  public void resendOfAnUnknownRequestLeavesTheQueueSending() throws Exception {
    // Port 0 picks a free loopback port with a backlog of 1; accept then returns the manager's
    // connection.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      startAndSetTcpPort(server.getLocalPort());
      TCPNetManager tcp = new TCPNetManager();
      Socket peer = server.accept();
      peer.setSoTimeout(10000);
      BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
      tcp.addRequest(request("RP 5", "5"));
      assertEquals("RP 5", in.readLine());
      // ASM 12 names key 12, which this manager never sent; currentRequest must reach retryCount
      // 2, and RP 6 must still go out afterwards.
      peer.getOutputStream().write("ASM 12 2400\r\n".getBytes());
      AppHost.waitUntil(() -> tcp.currentRequest.retryCount == 2, 10000);
      tcp.addRequest(request("RP 6", "6"));
      assertEquals("RP 6", in.readLine());
      tcp.shutdown();
      peer.close();
    }
  }

  /** The server goes away and its port stays closed: the manager gives up and stops, instead of retrying for ever. */
  @Test
  public void serverGoneForGoodStopsTheConnection() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    startAndSetTcpPort(server.getLocalPort());
    TCPNetManager tcp = new TCPNetManager();
    Socket peer = server.accept();
    // Linger 0 makes close send a reset instead of a normal close.
    peer.setSoLinger(true, 0);
    peer.close();
    server.close();
    // Up to three requests, one second apart, make the manager write to the dead socket; the loop
    // stops early once connected drops.
    for (int i = 0; i < 3 && tcp.connected; i++) {
      tcp.addRequest(request("RP " + i, "" + i));
      Thread.sleep(1000);
    }
    AppHost.waitUntil(() -> !tcp.connected, 20000);
  }
}
