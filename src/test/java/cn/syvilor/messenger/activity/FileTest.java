/*
 * Drives sending a file from the chat screen from start to end. newChatWithBob signs alice in and
 * opens the chat with bob, and chatWithBob also sends a line and waits for the session. pick walks
 * the attach dialog and LocalFileActivity, then hands the picker's result back to the chat. shown
 * and button find a notice or button in the chat rows by its text. sendFile lets a Peer signed in
 * as bob decline the first offer and accept the second, then checks the bytes bob received and the
 * intent that "open" starts. PhotoTest reuses chatWithBob.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

  /** Alice, signed in, in the chat with bob (offline), which has no session yet; returns the chat screen. */
  static ConversationActivity newChatWithBob() {
    // Storage must read as mounted before the chat starts, because the file is written and picked
    // under Environment.getExternalStorageDirectory().
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppHost.logIn("alice@syvilor.cn", "alice123");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("CURR_CONTACTCID", "bob@syvilor.cn");
    return (ConversationActivity) AppHost.start(intent);
  }

  /** Alice, signed in, in a chat session with bob (who signs in over TCP); returns the chat screen. */
  static ConversationActivity chatWithBob() {
    ConversationActivity a = newChatWithBob();
    ((EditText) a.findViewById(R.id.conversation_input)).setText("hi");
    a.findViewById(R.id.conversation_send).performClick();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    // The session counts as open once bob's group has an id and bob has nothing left in
    // pendingMessages, which means the "hi" went out; the wait gives up after 20 s.
    AppHost.waitUntil(() -> chat.getGroupId() != null && !CoreControler.pendingMessages.containsKey("bob@syvilor.cn"), 20000);
    return a;
  }

  /** Taps attach, picks "open file" and taps the file's row in LocalFileActivity; returns its result. */
  static Intent pick(ConversationActivity a, File file) {
    a.findViewById(R.id.cons_file).performClick();
    AppHost.pickItem(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.open_file));
    ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    // The chat must start the picker with request code 61; the same intent is used later to route
    // the result back.
    assertEquals(61, started.requestCode);
    LocalFileActivity picker = (LocalFileActivity) AppHost.start(started.intent);
    ListView list = (ListView) picker.findViewById(R.id.locallist);
    // If the file is not listed, indexOf gives -1 and the click below has no valid row.
    int row = picker.pathList.indexOf(file.getPath());
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    // Only a tap that finishes the picker yields a result; while the picker stays open, pick
    // returns null and delivers nothing to the chat.
    if (!picker.isFinishing()) {
      return null;
    }
    Intent result = shadowOf(picker).getResultIntent();
    // receiveResult passes the picker's code and intent to the chat as onActivityResult would, and
    // that is what makes the chat send the offer.
    shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
    return result;
  }

  /** The last button with this text in the chat list's rows. */
  static android.widget.Button button(ConversationActivity a, int text) {
    return (android.widget.Button) shown(a, text);
  }

  /** The last view with this text (a button or a notice) in the chat list's rows, or null. */
  static android.widget.TextView shown(ConversationActivity a, int text) {
    ListView list = (ListView) a.findViewById(R.id.conversation_list);
    android.widget.TextView found = null;
    // Keeps the last match rather than the first, so the newest matching row wins. Only rows the
    // ListView has laid out as children are searched.
    for (int i = 0; i < list.getChildCount(); i++) {
      android.widget.TextView b = find(list.getChildAt(i), a.getString(text));
      found = b != null ? b : found;
    }
    return found;
  }

  /**
   * Depth-first search: returns v itself when it is a TextView (Buttons included) whose text
   * equals text exactly, else the first match among its descendants, else null.
   */
  private static android.widget.TextView find(android.view.View v, String text) {
    if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) {
      return (android.widget.TextView) v;
    }
    for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      android.widget.TextView b = find(((android.view.ViewGroup) v).getChildAt(i), text);
      if (b != null) {
        return b;
      }
    }
    return null;
  }

  /** Taps "open" on the last finished transfer; returns the view intent the app starts. */
  static Intent open(ConversationActivity a) {
    // The assertion on "text/plain" below depends on this extension mapping being registered.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    // The open button shows only after the transfer has finished, so poll for it for up to 10 s.
    AppHost.waitUntil(() -> button(a, R.string.conv_open) != null, 10000);
    button(a, R.string.conv_open).performClick();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** A file picked before any text opens the session; bob declines it, then accepts it picked again. */
  @Test
  public void sendFile() throws Exception {
    ConversationActivity a = newChatWithBob();
    byte[] data = new byte[40000];
    for (int i = 0; i < data.length; i++) {
      // The value wraps modulo 256: for example i = 40 gives 280, stored as 24. This gives a
      // non-uniform pattern that a dropped or reordered block would break.
      data[i] = (byte) (i * 7);
    }
    File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
    Files.write(file.toPath(), data);
    Peer bob = new Peer("bob@syvilor.cn", "bob12345");
    pick(a, file);
    String[] roa = bob.await("ROA ").split(" ");
    // The reply echoes ROA fields 1 to 3 and ends in 0. The second reply is the same but ends in
    // 1, which is the only difference between this decline and the later accept.
    bob.sendLine("AOA " + roa[1] + " 0 " + roa[2] + " " + roa[3] + " 0");
    AppHost.waitUntil(() -> shown(a, R.string.conv_declined) != null, 20000);
    pick(a, file);
    // await removed the first ROA line, so this one finds the offer for the second pick.
    roa = bob.await("ROA ").split(" ");
    // Field 5 of the offer carries the bare file name.
    assertEquals("notes.txt", roa[5]);
    bob.sendLine("AOA " + roa[1] + " 0 " + roa[2] + " " + roa[3] + " 1");
    // Peer collects the RBIN blocks, so a matching total length means every block arrived; the
    // byte-for-byte comparison follows.
    AppHost.waitUntil(() -> bob.bytes().length == data.length, 20000);
    assertArrayEquals(data, bob.bytes());
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    // The newest member of bob's group is the file's bubble, and its level must reach 62 before
    // "open" is tried.
    ChatLine bubble = (ChatLine) chat.getMembers().get(chat.getMembers().size() - 1);
    AppHost.waitUntil(() -> bubble.getLevel() == 62, 10000);
    Intent view = open(a);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("text/plain", view.getType());
    // The view intent must point at the file that was sent.
    assertEquals(file.getPath(), view.getData().getPath());
    bob.close();
  }
}
