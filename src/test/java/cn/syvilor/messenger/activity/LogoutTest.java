/*
 * Runs logout, a second login as bob, a chat and an exit as one sequence. It picks menu items on
 * the current tab and answers each confirm dialog with AppHost.answerDialog. Each step waits for
 * both the screen and the server's online state.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;

/**
 * J6: log out back to the login tab (the server sees the account go), log in again (the new roster shows), chat,
 * exit: the chat is saved and the app ends without waiting out the logout's time limit.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

  @Test
  public void logoutReturnsToTheLoginTabAndExitEndsTheApp() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    // Menu.FIRST + 7 drives the logout here and Menu.FIRST + 4 drives the exit below; each opens a
    // confirm dialog.
    AppHost.tab(main).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 7));
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof LoginActivity && !AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 20000);
    // After logout the password field comes back empty.
    assertEquals("", RegisterTest.text(AppHost.tab(main), R.id.password_edit)); // not remembered

    // J7: the "Signing in…" bar shows again on this second sign-in; the roster waits meanwhile, as
    // the app answers RCS (ACS) under the net manager's lock, which the test holds
    synchronized (CoreControler.instance.netManager) {
      AppHost.typeLogin(main, "bob@syvilor.cn", "bob12345");
      AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity, 30000);
      assertEquals(View.VISIBLE, AppHost.tab(main).findViewById(R.id.updateView).getVisibility());
      assertEquals(main.getString(R.string.onLogin), RegisterTest.text(AppHost.tab(main), R.id.progresstext));
    }
    // Once the lock is released, bob's roster (alice in Friends) must appear and the bar must
    // hide.
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity && AppHost.stubs().mccp.isOnline("bob@syvilor.cn")
        && AppHost.roster(main).equals(Collections.singletonList("Friends/alice@syvilor.cn"))
        && AppHost.tab(main).findViewById(R.id.updateView).getVisibility() != View.VISIBLE, 30000);
    ChatTest.clickContact((ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist), "alice@syvilor.cn");
    ConversationActivity chat = (ConversationActivity) AppHost.follow(10000);
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("see you");
    chat.findViewById(R.id.conversation_send).performClick();
    // Leaves the chat before the exit, so the line is in the session the exit saves.
    chat.onBackPressed();

    AppHost.tab(main).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 4));
    // The time is taken just before confirming, so the check below measures the whole logout.
    long start = System.currentTimeMillis();
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 10000);
    assertTrue(System.currentTimeMillis() - start < 10000); // the sent logout ends the wait, not its 20 s limit
    assertFalse(AppHost.stubs().mccp.isOnline("bob@syvilor.cn"));
    // The newest saved message for alice is the line just sent, which shows that exit saved the
    // chat.
    assertEquals("see you", ((ChatLine) CoreControler.chatDatabase.loadRecentMessages("alice@syvilor.cn").get(0)).getMessage());
  }
}
