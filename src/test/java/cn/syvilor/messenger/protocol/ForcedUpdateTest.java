/*
 * Has the gateway answer with a forced upgrade and checks the prompt the app shows at login. The
 * prompt must show the notes, must not be cancellable, and must offer exit as its other button. No
 * session address may be stored. Its positive button must open the upgrade link and then close the
 * app.
 */
package cn.syvilor.messenger.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.control.CoreControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: a forced update (AQGW code 1000) gives no session address and leaves only the link or exit. */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateTest {

  @Test
  public void forcedUpdateLeavesOnlyTheLinkOrExit() {
    AppHost.stubs().mccp.offerUpgrade("7.2.0.1", "http://updates.example/msn.apk", true);
    MainActivity main = AppHost.startAtLogin(true);
    AlertDialog dialog = UpdateConfigTest.prompt();
    // The message is passed as the failure text so a failing run shows what the prompt said.
    assertTrue(UpdateConfigTest.message(dialog), UpdateConfigTest.message(dialog).contains("Faster sign-in"));
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals(main.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // Stays null because a forced answer (code 1000) carries no address to sign in to.
    assertNull(CoreControler.clientInfo.getServerHost());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("http://updates.example/msn.apk",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    AppHost.waitUntil(() -> AppHost.tab(main).isFinishing(), 10000);
  }
}
