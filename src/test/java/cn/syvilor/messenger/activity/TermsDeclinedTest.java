/*
 * Starts at the login screen, signs in with an account that has not yet accepted the terms, and
 * presses the negative button of the terms dialog.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.os.Process;
import cn.syvilor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** J2: declining the terms of use ends the app without logging in. */
@RunWith(RobolectricTestRunner.class)
public class TermsDeclinedTest {

  @Test
  public void decliningTheTermsQuits() {
    MainActivity main = AppHost.startAtLogin(false);
    AppHost.typeLogin(main, "carol@syvilor.cn", "carol123");
    AppHost.answerDialog(AlertDialog.BUTTON_NEGATIVE);
    // Quitting can only be seen as the process being killed, so this polls for up to 20 s; the
    // server must then still report the account offline.
    AppHost.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 20000);
    assertFalse(AppHost.stubs().mccp.isOnline("carol@syvilor.cn"));
  }
}
