/*
 * Checks the chat box's #@ queries and #& tags in a logged-in chat opened through
 * ConversationActivity's CURR_CONTACTCID extra. Query replies come in on another thread and are
 * added to the chat as level 1 lines without queuing a message for the peer; a #& tag is replaced
 * locally, and the resulting text reaches the peer through a newly opened session. The helpers
 * here are reused by DebugCommandTest.
 */
package cn.syvilor.messenger.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.activity.Peer;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: `#@` queries and `#&` tags typed in the chat box. */
@RunWith(RobolectricTestRunner.class)
public class ChatCommandTest {

  static ConversationActivity chatWithBob() {
    AppHost.logIn("alice@syvilor.cn", "alice123");
    return (ConversationActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
        .putExtra("CURR_CONTACTCID", "bob@syvilor.cn"));
  }

  static void send(ConversationActivity chat, String text) {
    ((EditText) chat.findViewById(R.id.conversation_input)).setText(text);
    chat.findViewById(R.id.conversation_send).performClick();
  }

  static ChatLine last(ContactGroup chat) {
    // getMembers gives a raw List whose last element is the newest line; get throws if the chat is
    // empty.
    List members = chat.getMembers();
    return (ChatLine) members.get(members.size() - 1);
  }

  @Test
  public void queryReplyShowsAsPeerMessageAndProfileTagIsReplacedBeforeSending() throws Exception {
    ConversationActivity a = chatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    send(a, "#@weather Beijing");
    // Checked right after sending: a query must never enter pendingMessages.
    assertFalse(CoreControler.pendingMessages.containsKey("bob@syvilor.cn"));
    AppHost.waitUntil(() -> last(chat).getLevel() == 1, 20000);
    assertEquals("today Beijing no-forecast\n", last(chat).getText());
    assertFalse(chat.isHidden());
    send(a, "#@ tq Shanghai"); // a space before the keyword
    AppHost.waitUntil(() -> "today Shanghai no-forecast\n".equals(last(chat).getText()), 20000);

    // the reply's bubble, added on the query thread, comes between the list's measure and layout
    ListView list = (ListView) a.findViewById(R.id.conversation_list);
    send(a, "#@fy hello");
    // requestLayout and measure leave the list measured but not yet laid out; the loop then polls
    // up to 1000 times, 20 ms apart, so the reply is usually added before layout runs on data that
    // changed since measuring.
    list.requestLayout();
    list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
    for (int i = 0; i < 1000 && !last(chat).getText().contains("hello\n"); i++) {
      Thread.sleep(20);
    }
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    AppHost.waitUntil(() -> last(chat).getText().contains("hello\n"), 20000);
    assertEquals(1, last(chat).getLevel());

    // The peer connects only now, after the queries, so what it receives comes from the tagged
    // text alone.
    Peer bob = new Peer("bob@syvilor.cn", "bob12345");
    send(a, "hi #&LIVEID# here");
    // The tagged text shows at once at level 0 with LIVEID replaced by the account.
    assertEquals(0, last(chat).getLevel());
    assertTrue(last(chat).getText(), last(chat).getText().endsWith("hi alice@syvilor.cn here"));
    // the query replies gave the chat no session: this first text opens one and reaches bob
    assertTrue(bob.await("RRM ").contains(" alice@syvilor.cn hi%20alice@syvilor.cn%20here"));
    bob.close();
  }
}
