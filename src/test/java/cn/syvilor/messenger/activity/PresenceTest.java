/*
 * Checks that a presence change made by alice reaches another signed-in client, bob, a scripted
 * Peer that records every line the stub server sends it in bob.lines. Alice picks a status, then
 * edits her nickname and signature, and each change is awaited as an RCN line naming alice. The
 * nickname and signature must arrive with spaces sent as %20 and must also show on her own contact
 * list. She then signs out and back in. The last RCN must still carry both escaped fields in the
 * same places.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: the status dialog's choice reaches bob; the nickname and signature dialog saves and shows. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

  @Test
  public void statusAndProfileReachOthers() throws Exception {
    // Signs alice in through the login tab; the tab she lands on is her contact list, which this
    // test drives directly.
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    ContactListActivity list = (ContactListActivity) AppHost.tab(main);
    // Bob is signed in only for this block; closing the Peer at its end signs him out even when an
    // assertion fails.
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      // Menu.FIRST + 1 opens the status dialog, whose items are clicked below.
      list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
      // Clicks the item at position 1 of the dialog's list; the wait that follows expects 2 in the
      // field after alice's flag.
      ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
      // The \d+ skips the leading number, and the trailing .* accepts any nickname and signature,
      // since only the chosen status is checked here.
      AppHost.waitUntil(() -> bob.lines.stream().anyMatch(l -> l.matches("RCN \\d+ alice@syvilor.cn 1 2 .*")), 15000);

      // Tapping the nickname text opens the dialog that edits both nickname and signature.
      list.findViewById(R.id.nickname).performClick();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) dialog.findViewById(R.id.modify_et_nickname)).setText("Alice Wu");
      ((EditText) dialog.findViewById(R.id.modify_et_profile)).setText("Out till Monday");
      // Saving sends the change and should also update the two text views checked below.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The full-line match proves each space travelled as %20, so the two fields can still be
      // told apart by the spaces between fields.
      AppHost.waitUntil(() -> bob.lines.stream().anyMatch(l -> l.matches("RCN \\d+ alice@syvilor.cn 1 2 Alice%20Wu Out%20till%20Monday")), 15000);
      assertEquals("Alice Wu", ((TextView) list.findViewById(R.id.nickname)).getText().toString());
      assertEquals("Out till Monday", ((TextView) list.findViewById(R.id.profile)).getText().toString());

      // signing in again sends the nickname escaped too, so its spaces shift no field of RASI
      list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 7));
      AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
      // Menu.FIRST + 7, once confirmed, must bring back the login tab and take alice off the stub
      // server before she signs in again.
      AppHost.waitUntil(() -> AppHost.tab(main) instanceof LoginActivity && !AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 20000);
      // Clears bob's log so the earlier RCN lines, which already match, cannot satisfy the wait
      // below.
      bob.lines.clear();
      AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
      // After signing in again the status field only has to be a positive number, because this
      // sign-in need not restore the status chosen above.
      AppHost.waitUntil(() -> bob.lines.stream().anyMatch(l -> l.matches("RCN \\d+ alice@syvilor.cn 1 [1-9]\\d* Alice%20Wu Out%20till%20Monday")), 30000);
    }
  }
}
