package cn.syvilor.messenger.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.Request;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StubServers;

/**
 * The TCP transport against the stand-in's TCP port, at the address a gateway answer gives. The
 * refused connect runs first: it leaves no reader thread behind to mark the connection lost later.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TcpTransportTest {

  private static void startAndSetTcpPort(int port) {
    AppHost.pointAtStubs(false);
    AppHost.launch();
    AppHost.follow(20000);
    AppHost.waitUntil(() -> CoreControler.accountInfo.getClientVersion() != null, 20000);
    CoreControler.accountInfo.setDeviceModel(String.valueOf(port));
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
    AppHost.waitUntil(() -> "http://127.0.0.1:9941".equals(CoreControler.accountInfo.getClientVersion()), 10000);
    tcp.shutdown();
  }

  @Test
  public void anUnreachableAddressGivesUpAndMarksTheConnectionLost() {
    startAndSetTcpPort(9);
    assertFalse(CoreControler.paused);
    TCPNetManager tcp = new TCPNetManager();
    assertFalse(tcp.connected);
    assertTrue(CoreControler.paused);
  }
}
