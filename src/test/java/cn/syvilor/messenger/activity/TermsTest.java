/*
 * Drives the same first login as the declining case but presses the positive button, then checks
 * that acceptance is kept as the hasAcceptTOU boolean in the msn_debug preferences and that the
 * login goes on until the contact list tab shows and the server reports the account online.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import cn.syvilor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: the first login asks for the terms of use; accepting stores it and the login goes on. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

  @Test
  public void acceptingTheTermsStoresItAndLogsIn() {
    MainActivity main = AppHost.startAtLogin(false);
    AppHost.typeLogin(main, "carol@syvilor.cn", "carol123");
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("msn_debug", Context.MODE_PRIVATE).getBoolean("hasAcceptTOU", false));
    // Switching tabs is asynchronous, hence the 20 s wait before the online check.
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity, 20000);
    assertTrue(AppHost.stubs().mccp.isOnline("carol@syvilor.cn"));
  }
}
