/*
 * Has carol send RCC for bob and checks the dialog bob's app raises. Refusing must remove the
 * pending request on the server and leave carol out of bob's list. A second RCC must raise a new
 * dialog, and accepting it must put carol into the list.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import cn.syvilor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: carol adds bob; bob refuses (the stand-in drops her request); she asks again and bob adds her. */
@RunWith(RobolectricTestRunner.class)
public class AddedYouTest {

  static AlertDialog nextDialog(AlertDialog before) {
    // Waits for a dialog other than the given one that is showing, so a second request is seen
    // even while the first dialog is still the latest.
    AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void incomingAddOffersRefuseAndAdd() throws Exception {
    MainActivity main = AppHost.logIn("bob@syvilor.cn", "bob12345");
    try (Peer carol = new Peer("carol@syvilor.cn", "carol123")) {
      carol.send("RCC", "Carol", "bob@syvilor.cn");
      // Passes the dialog that was latest before the request, so only a dialog raised by carol's
      // RCC counts.
      AlertDialog dialog = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
      assertTrue(AppHost.stubs().mccp.hasRequest("bob@syvilor.cn", "carol@syvilor.cn"));
      // The negative button refuses the request; the server must then drop the pending entry.
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      AppHost.waitUntil(() -> !AppHost.stubs().mccp.hasRequest("bob@syvilor.cn", "carol@syvilor.cn"), 60000);
      assertFalse(AppHost.roster(main).toString().contains("carol@syvilor.cn"));

      carol.send("RCC", "Carol", "bob@syvilor.cn");
      // The dialog from the first request is the one to differ from, so this waits for the dialog
      // raised by carol's second RCC.
      nextDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      AppHost.waitUntil(() -> AppHost.roster(main).toString().contains("carol@syvilor.cn"), 60000);
    }
  }
}
