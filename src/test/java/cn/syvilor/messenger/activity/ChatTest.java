/*
 * Alice, logged in through AppHost, opens bob's chat from the contact list while a Peer logged in
 * as bob reads and writes protocol lines. The test covers her outgoing text with an emoticon,
 * bob's text and nudge arriving, and bob closing the session, which clears his ContactGroup's
 * group id until he opens a new chat. The static helpers clickContact, bubble and find locate
 * contact rows and views by type; ChatRulesTest also uses them.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

  /** J12: opened from the contact list, own text with an emoticon out, the peer's text and nudge in. */
  @Test
  public void chatWithBobFromTheContactList() throws Exception {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      ExpandableListView contacts = (ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist);
      clickContact(contacts, "bob@syvilor.cn");
      ConversationActivity chat = (ConversationActivity) AppHost.follow(10000);

      EditText input = (EditText) chat.findViewById(R.id.conversation_input);
      input.setText("hello ");
      chat.findViewById(R.id.cons_emoji).performClick();
      GridView grid = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
      // Grid item 0 of the emoticon dialog appends ":)" to the typed "hello ", as the assertion
      // below shows.
      grid.performItemClick(null, 0, 0);
      assertEquals("hello :)", input.getText().toString());
      chat.findViewById(R.id.conversation_send).performClick();
      String rrm = bob.await("RRM ");
      assertTrue(rrm, rrm.contains(" alice@syvilor.cn hello%20:)")); // the first text of a chat carries the config link
      ListView list = (ListView) chat.findViewById(R.id.conversation_list);
      assertEquals("hello :)", bubble(list, 0).getText().toString());
      // Exactly one ImageSpan over the 8 characters of "hello :)" means the emoticon is drawn as
      // an image inside the bubble.
      assertEquals(1, ((Spanned) bubble(list, 0).getText()).getSpans(0, 8, ImageSpan.class).length);

      // openChat gives the session id that bob's RSM, RRN and RSB lines then name.
      String session = bob.openChat("alice@syvilor.cn");
      bob.send("RSM", session, "hi%20alice");
      // the parser adds the bubble before it sets its text
      AppHost.waitUntil(() -> list.getAdapter().getCount() == 2 && bubble(list, 1).getText().length() > 0, 20000);
      assertEquals("hi alice", bubble(list, 1).getText().toString());
      bob.send("RRN", session);
      String nudge = chat.getString(R.string.shake_coming);
      // The last bubble is matched by its ending, since the shake_coming text may follow other
      // text in it.
      AppHost.waitUntil(() -> bubble(list, list.getAdapter().getCount() - 1).getText().toString().endsWith(nudge), 20000);

      // bob closes the chat while it shows; polls fetch the RRB while the main looper stands still,
      // so no layout of the UI thread's own is pending when the parser thread takes the close
      AppHost.waitUntil(() -> !list.getRootView().isLayoutRequested(), 10000);
      bob.send("RSB", session);
      ContactGroup bobChat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
      // Tries up to 100 rounds 200 ms apart, about 20 seconds, calling sendKeepAlive(false) each
      // round until the close clears the group id.
      for (int i = 0; i < 100 && bobChat.getGroupId() != null; i++) {
        Thread.sleep(200);
        CoreControler.instance.netManager.sendKeepAlive(false);
      }
      assertNull(bobChat.getGroupId());
      bob.send("RSM", bob.openChat("alice@syvilor.cn"), "again"); // the screen is laid out again and shows it
      // Reads the last laid-out child rather than a fresh adapter view, so this checks what the
      // screen actually shows after the relayout.
      AppHost.waitUntil(() -> ((TextView) find(list.getChildAt(list.getChildCount() - 1), EditText.class)).getText().toString().endsWith("again"), 20000);
    }
  }

  /** Clicks the contact list row of email as a user taps it. */
  static void clickContact(ExpandableListView contacts, String email) {
    ExpandableListAdapter adapter = contacts.getExpandableListAdapter();
    // Walks every group and child to find the Buddy with that email; the first match wins.
    for (int g = 0; g < adapter.getGroupCount(); g++) {
      for (int c = 0; c < adapter.getChildrenCount(g); c++) {
        if (email.equals(((Buddy) adapter.getChild(g, c)).getEmail())) {
          contacts.expandGroup(g);
          // The flat position only counts the children of expanded groups, so the group is
          // expanded before the position is computed.
          int flat = contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
          // A freshly built child view stands in for the tapped row, with the flat position and
          // child id a real tap would pass.
          contacts.performItemClick(adapter.getChildView(g, c, false, null, contacts), flat, adapter.getChildId(g, c));
          return;
        }
      }
    }
    // Reached only when no child of any group has that email.
    throw new AssertionError("no contact " + email);
  }

  /** The text view of the chat list's bubble at row. */
  static TextView bubble(ListView list, int row) {
    ListAdapter adapter = list.getAdapter();
    // Builds a fresh row with no recycled view, so the result reflects the adapter's data even for
    // rows not on screen, and takes its first EditText.
    return (TextView) find(adapter.getView(row, null, list), EditText.class);
  }

  /** The first view of type kind in the tree under view. */
  static View find(View view, Class<?> kind) {
    // Searches depth-first with children in index order and returns null when nothing in the tree
    // is of that type.
    if (kind.isInstance(view)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), kind);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
