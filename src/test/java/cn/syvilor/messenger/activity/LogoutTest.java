package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.os.Process;
import android.view.Menu;
import cn.syvilor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;

/** J6: log out back to the login tab (the server sees the account go), log in again, exit. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

  @Test
  public void logoutReturnsToTheLoginTabAndExitEndsTheApp() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    AppHost.tab(main).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 7));
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof LoginActivity && !AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 20000);

    AppHost.typeLogin(main, "bob@syvilor.cn", "bob12345");
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity && AppHost.stubs().mccp.isOnline("bob@syvilor.cn"), 30000);

    AppHost.tab(main).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 4));
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 40000);
    assertFalse(AppHost.stubs().mccp.isOnline("bob@syvilor.cn"));
  }
}
