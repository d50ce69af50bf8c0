package cn.syvilor.messenger.control;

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

  /** What the device reports for Wi-Fi, and the broadcasts Android sends for the change. */
  private static void wifi(boolean up) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(
        up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true,
        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(up ? info : null);
    app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
  }

  /** The status-bar text the app shows last. */
  private static String statusBar() {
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
    AppHost.waitUntil(() -> CoreControler.account.getState() != 0 && CoreControler.sessionId != null
        && CoreControler.groupMap.size() > 0, 30000);
  }

  /** Loses the network, checks the app shows itself offline, regains it and waits for the new session. */
  private static void loseAndRegain() {
    String session = CoreControler.sessionId;
    wifi(false);
    AppHost.waitUntil(() -> CoreControler.account.getState() == 0, 5000);
    assertTrue(statusBar().startsWith(app().getString(R.string.foregroundservice_clientNotrunning)));
    wifi(true);
    AppHost.waitUntil(() -> !session.equals(CoreControler.sessionId) && CoreControler.account.getState() != 0
        && !CoreControler.paused, 30000);
    assertTrue(AppHost.stubs().mccp.isOnline("alice@syvilor.cn"));
    assertTrue(statusBar().startsWith(app().getString(R.string.foregroundservice_clientrunning)));
  }

  /** The first regain also starts the heartbeat; a later one only reconnects, and signs in again too. */
  @Test
  public void losingTheNetworkShowsOfflineAndRegainingItSignsInAgain() {
    signIn();
    loseAndRegain();
    loseAndRegain();
  }
}
