/*
 * Checks the history screen for one contact. row reads the "message" entry of an adapter item,
 * text reads a TextView, and press clicks a dialog button and then idles the main looper so its
 * listener runs. The test saves 30 lines dated one day earlier directly through chatDatabase, then
 * sends one line and closes the chat today so that line is saved as well. It then pages through
 * the history and deletes it. press is also used by ImUrlTest and NotificationDeleteTest.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import java.util.Date;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: a contact's saved history in pages of 20 with today and before headers; delete clears it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

  static String row(ListView list, int i) {
    // Each adapter item is a Map with the row's text under "message", and the today and before
    // headers are rows of the same kind.
    return (String) ((Map) list.getAdapter().getItem(i)).get("message");
  }

  static String text(HistoryActivity history, int id) {
    return ((TextView) history.findViewById(id)).getText().toString();
  }

  /** Taps a button of the dialog on screen; its listener runs from the main looper. */
  static void press(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Without this idle the listener would not run before the caller's next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void historyPagesTodayAndBeforeAndDeleteClearsIt() {
    AppHost.logIn("alice@syvilor.cn", "alice123");
    // yesterday's chat with bob, closed and saved by an earlier run
    ContactGroup yesterday = new ContactGroup(null, "bob@syvilor.cn");
    for (int i = 0; i < 30; i++) {
      // 86400000 ms is one day, so these lines date from before today; i % 2 alternates the third
      // argument between 0 and 1.
      yesterday.addMember(new ChatLine(new Date(System.currentTimeMillis() - 86400000L), "old " + i, i % 2));
    }
    CoreControler.chatDatabase.saveMessages(yesterday, "alice@syvilor.cn", true);

    // today's chat: one line sent, then the session closed, which saves it
    ConversationActivity chat = (ConversationActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
        .putExtra("CURR_CONTACTCID", "bob@syvilor.cn"));
    ((EditText) chat.findViewById(R.id.conversation_input)).setText("hello today");
    chat.findViewById(R.id.conversation_send).performClick();
    chat.findViewById(R.id.conversation_close).performClick();
    // Confirming the close dialog is what saves today's line.
    press(AlertDialog.BUTTON_POSITIVE);

    HistoryActivity history = (HistoryActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
        .putExtra("CURR_CONTACTCID", "bob@syvilor.cn"));
    ListView list = (ListView) history.findViewById(R.id.listView1);
    // There are 33 rows in all: the today header, one line from today, the before header and 30
    // old lines. In pages of 20 that makes 2 pages. Page 1 holds rows 0 to 19, where row 3 is old
    // 0 and row 19 is old 16. Page 2 holds the remaining 13, old 17 to old 29.
    assertEquals("2", text(history, R.id.total_page));
    assertEquals("1", text(history, R.id.current_page));
    assertEquals(20, list.getAdapter().getCount());
    assertEquals(history.getString(R.string.history_today), row(list, 0));
    assertEquals("hello today", row(list, 1));
    assertEquals(history.getString(R.string.history_before), row(list, 2));
    assertEquals("old 0", row(list, 3));
    assertEquals("old 16", row(list, 19));

    history.findViewById(R.id.history_bar3).performClick();
    assertEquals("2", text(history, R.id.current_page));
    assertEquals(13, list.getAdapter().getCount());
    assertEquals("old 17", row(list, 0));
    assertEquals("old 29", row(list, 12));
    history.findViewById(R.id.history_bar3).performClick();
    // Pressing next again on the last page leaves the next button disabled.
    assertFalse(history.findViewById(R.id.history_bar3).isEnabled());
    history.findViewById(R.id.history_bar2).performClick();
    assertEquals("1", text(history, R.id.current_page));
    assertEquals("hello today", row(list, 1));

    history.findViewById(R.id.history_btn_del).performClick();
    // The negative answer keeps all 20 rows. The positive answer below empties the list, shows 0
    // pages and leaves no saved history for bob.
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(20, list.getAdapter().getCount());
    history.findViewById(R.id.history_btn_del).performClick();
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, list.getAdapter().getCount());
    assertEquals("0", text(history, R.id.total_page));
    assertEquals(0, CoreControler.chatDatabase.countHistory("bob@syvilor.cn"));
  }
}
