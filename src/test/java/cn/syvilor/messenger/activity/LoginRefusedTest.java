/*
 * Walks the login tab through three refusals and a retry. A short account name and a short
 * password are each refused with a toast. A wrong password disables the login button until the
 * server's answer enables it again, with the server's error text shown and bob still offline. A
 * correct retry then reaches the contact list with bob online.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J3's refusals: a too-short name or password (checked here), a wrong password (by the server). */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

  @Test
  public void badNameOrPasswordIsRefusedWithItsMessageAndLoginCanBeRetried() {
    MainActivity main = AppHost.startAtLogin(true);
    AppHost.typeLogin(main, "al@syvilor.cn", "alice123");
    assertEquals(text(R.string.register_username_input_error), ShadowToast.getTextOfLatestToast());
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice");
    assertEquals(text(R.string.register_password_input_error), ShadowToast.getTextOfLatestToast());

    AppHost.typeLogin(main, "bob@syvilor.cn", "wrongpass");
    View login = AppHost.tab(main).findViewById(R.id.BtnLogin);
    // The disabled button marks the request as in flight, and the button becoming enabled again is
    // how the test knows the answer arrived.
    assertFalse(login.isEnabled());
    AppHost.waitUntil(() -> login.isEnabled(), 20000);
    assertEquals(text(R.string.serv_wrongPsw), ((TextView) main.findViewById(R.id.notify_errorInfo)).getText().toString());
    assertTrue(AppHost.tab(main) instanceof LoginActivity);
    // The failed attempt must not leave the account online on the server.
    assertFalse(AppHost.stubs().mccp.isOnline("bob@syvilor.cn"));

    AppHost.typeLogin(main, "bob@syvilor.cn", "bob12345"); // the retry goes out and signs in
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity && AppHost.stubs().mccp.isOnline("bob@syvilor.cn"), 20000);
  }

  private static String text(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }
}
