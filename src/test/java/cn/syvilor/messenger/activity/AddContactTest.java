/*
 * Logs in as bob, opens the add screen from the contact list and walks through three adds on that
 * same screen. An empty name must raise an error dialog. carol must receive an RCC line, appear in
 * bob's list and be followed by a success message. An unknown name must raise the failure message.
 * Each step waits on the looper until the expected dialog text or list row appears.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: an empty name asks for a valid one; the add screen sends name and domain; carol is told, joins the list and success shows; an unknown name fails. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

  static String message() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Returns "" when no dialog was shown or the last one is closed, so a stale message from an
    // earlier step does not satisfy a wait.
    return d == null || !d.isShowing() ? "" : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
  }

  @Test
  public void addByNameAndDomain() throws Exception {
    MainActivity main = AppHost.logIn("bob@syvilor.cn", "bob12345");
    ContactListActivity list = (ContactListActivity) AppHost.tab(main);
    try (Peer carol = new Peer("carol@syvilor.cn", "carol123")) {
      list.findViewById(R.id.add).performClick();
      AddRosterActivity add = (AddRosterActivity) AppHost.follow(5000);
      // The name field is still empty here, so this tap must be refused with the request for a
      // valid name.
      add.findViewById(R.id.add_button).performClick();
      AppHost.waitUntil(() -> message().contains("valid account name"), 10000);
      ((EditText) add.findViewById(R.id.account_edit)).setText("carol");
      add.findViewById(R.id.show_domain).performClick();
      AppHost.pickItem(ShadowAlertDialog.getLatestAlertDialog(), "@syvilor.cn");
      add.findViewById(R.id.add_button).performClick();
      // Both must hold: carol's client received the RCC line and carol shows up in bob's contact
      // list.
      AppHost.waitUntil(() -> carol.line("RCC") != null && AppHost.roster(main).toString().contains("carol@syvilor.cn"), 60000);
      AppHost.waitUntil(() -> message().contains("Contact added"), 10000);
      // An unknown name is refused by the server and the failure is shown.
      ((EditText) add.findViewById(R.id.account_edit)).setText("nobody");
      add.findViewById(R.id.add_button).performClick();
      AppHost.waitUntil(() -> message().contains("Check the address"), 60000);
    }
  }
}
