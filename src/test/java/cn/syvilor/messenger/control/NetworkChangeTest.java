/*
 * Simulates Wi-Fi and mobile data coming and going while signed in, and checks the app goes to
 * account state 0, says so in its notification, and on regaining a network opens a new session
 * with the same server-side state as before. network sets the active NetworkInfo on the
 * ConnectivityManager shadow and sends the matching broadcasts; loseAndRegain waits for an idle
 * HTTP queue and holds the server object's monitor across the cut. The rounds build on one
 * another: the sign-in, the session, the heartbeat and the chosen transport carry over from one to
 * the next.
 */
package cn.syvilor.messenger.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.Peer;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.net.TCPNetManager;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.protocol.http.HttpNetManager;
import cn.syvilor.messenger.protocol.http.HttpQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J29: losing and regaining the network while signed in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

  private static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  private static void wifi(boolean up) {
    network(ConnectivityManager.TYPE_WIFI, up);
  }

  /** What the device reports for Wi-Fi or mobile data, and the broadcasts Android sends for the change. */
  private static void network(int type, boolean up) {
    // newInstance takes the detailed state, the type, subtype 0, availability and the state; up
    // chooses the connected pair.
    NetworkInfo info = ShadowNetworkInfo.newInstance(
        up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true,
        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    // A lost network leaves no active network at all, not a disconnected one.
    shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(up ? info : null);
    // Only Wi-Fi gets NETWORK_STATE_CHANGED_ACTION; both kinds get CONNECTIVITY_ACTION, with
    // EXTRA_NO_CONNECTIVITY set when down.
    if (type == ConnectivityManager.TYPE_WIFI) {
      app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
          .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }
    app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
  }

  /** The status-bar text the app shows last. */
  private static String statusBar() {
    // Reads the notification with id 0 and returns null when there is none.
    Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(0);
    return n == null ? null : String.valueOf(shadowOf(n).getContentTitle());
  }

  /** Signs in on Wi-Fi with automatic sign-in ticked, and waits until the roster is in. */
  private static void signIn() {
    wifi(true);
    MainActivity main = AppHost.startAtLogin(true);
    AppHost.tab(main).findViewById(R.id.auto_login).performClick();
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
    // Account state 0 is what the loss checks wait for; a session id and at least one group show
    // the roster arrived.
    AppHost.waitUntil(() -> CoreControler.account.getState() != 0 && CoreControler.sessionId != null
        && CoreControler.groupMap.size() > 0, 30000);
  }

  /**
   * Once the HTTP session has no request out, loses the Wi-Fi (with requestOut, while a heartbeat is out, held
   * unanswered by the stand-in), checks the app shows itself offline, regains a network of type and waits for the
   * new session.
   */
  private static void loseAndRegain(int type, boolean requestOut) throws InterruptedException {
    // The link is cut while no request is out: the stand-in on loopback would still answer one after the
    // simulated loss (its reply then resumes the session), which a lost network cannot do.
    AppHost.waitUntil(() -> HttpQueue.idle((HttpNetManager) CoreControler.instance.networkManager), 10000);
    // The old session id and server-side state are kept to prove later that a new session began
    // and the state came back unchanged.
    String session = CoreControler.sessionId;
    int state = AppHost.stubs().mccp.stateOf("alice@syvilor.cn");
    synchronized (AppHost.stubs().mccp) { // the stand-in answers nothing until the loss
      if (requestOut) {
        CoreControler.instance.netManager.sendKeepAlive(false); // the heartbeat the app sends every 40 s
        // Waits until the queue is no longer idle, then 1 s more, so the heartbeat is still
        // unanswered when Wi-Fi drops.
        AppHost.waitUntil(() -> !HttpQueue.idle((HttpNetManager) CoreControler.instance.networkManager), 10000);
        Thread.sleep(1000);
      }
      wifi(false);
    }
    // The app must reach state 0 within 5 s of the broadcasts.
    AppHost.waitUntil(() -> CoreControler.account.getState() == 0, 5000);
    assertTrue(statusBar().startsWith(app().getString(R.string.foregroundservice_clientNotrunning)));
    network(type, true);
    // A new session id, a non-zero state and paused cleared together mark a finished re-login.
    AppHost.waitUntil(() -> !session.equals(CoreControler.sessionId) && CoreControler.account.getState() != 0
        && !CoreControler.paused, 30000);
    assertTrue(AppHost.stubs().mccp.isOnline("alice@syvilor.cn"));
    assertEquals(state, AppHost.stubs().mccp.stateOf("alice@syvilor.cn")); // signed in again as before the loss
    assertTrue(statusBar().startsWith(app().getString(R.string.foregroundservice_clientrunning)));
  }

  /**
   * The first regain also starts the heartbeat; a later one only reconnects, and signs in again too, over
   * HTTP on the Wi-Fi; a change to mobile data of another kind asks the gateway for TCP, which then carries texts.
   */
  @Test
  public void losingTheNetworkShowsOfflineAndRegainingItSignsInAgain() throws Exception {
    signIn();
    loseAndRegain(ConnectivityManager.TYPE_WIFI, false);
    loseAndRegain(ConnectivityManager.TYPE_WIFI, true);
    assertTrue(CoreControler.instance.networkManager instanceof HttpNetManager);
    // As if started behind a Wi-Fi proxy (type 5), which SDK 35 no longer reports: mobile data (0) then differs in kind.
    NetworkManager.connectionTypeCode = 5;
    // Since 5 and mobile data differ in kind, this regain asks the gateway for TCP and replaces
    // the network manager.
    loseAndRegain(ConnectivityManager.TYPE_MOBILE, true);
    assertTrue(CoreControler.instance.networkManager instanceof TCPNetManager);
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) { // texts still go both ways, now over TCP
      // The peer opens a chat and sends RSM with an escaped text; the app must show it decoded as
      // "over tcp".
      bob.send("RSM", bob.openChat("alice@syvilor.cn"), "over%20tcp");
      AppHost.waitUntil(() -> CoreControler.contactMap.get("bob@syvilor.cn") != null && ((ContactGroup) CoreControler.contactMap
          .get("bob@syvilor.cn")).getMembers().stream().anyMatch(m -> "over tcp".equals(((ChatLine) m).getText())), 20000);
      // Sends a reply by calling onObjectReceived with code 13, the peer and the text; the peer
      // must then find it escaped in an RRM line.
      CoreControler.instance.onObjectReceived(13, new Object[] {"bob@syvilor.cn", "back over tcp"});
      assertTrue(bob.await("RRM ").contains(" alice@syvilor.cn back%20over%20tcp"));
    }
  }
}
