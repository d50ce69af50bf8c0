/*
 * Alice opens bob's chat before any session exists and sends two texts back to back, while a Peer
 * logged in as bob reads each RRM line in turn. The first line must carry more after the escaped
 * text, and the second must end with it. Both texts share one bubble, joined by a newline. Bob
 * then replies on the session taken from the first line. The test checks that the reply forms a
 * second bubble, that bob's ContactGroup is not hidden, and that the main screen's sessionNumber
 * view stays GONE.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

  /**
   * Texts typed before the session opens wait for ASI and go out in order, only the first with the
   * config link; texts in a row join one bubble; the open chat's incoming texts count as read.
   */
  @Test
  public void queuedTextsGoOutInOrderAndTheOpenChatCountsNoUnread() throws Exception {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      ChatTest.clickContact((ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist), "bob@syvilor.cn");
      ConversationActivity chat = (ConversationActivity) AppHost.follow(10000);
      EditText input = (EditText) chat.findViewById(R.id.conversation_input);
      input.setText("one");
      chat.findViewById(R.id.conversation_send).performClick();
      input.setText("two");
      chat.findViewById(R.id.conversation_send).performClick();
      // await returns bob's received lines starting with "RRM " one after another, so first and
      // second keep their sending order.
      String first = bob.await("RRM ");
      String second = bob.await("RRM ");
      // "one%20" shows the escaped space followed by more text, namely the link that only the
      // first text carries; the second line ends right after "two".
      assertTrue(first, first.contains(" alice@syvilor.cn one%20"));
      assertTrue(second, second.endsWith(" alice@syvilor.cn two"));
      ListView list = (ListView) chat.findViewById(R.id.conversation_list);
      // One row holding "one\ntwo" shows the consecutive texts were joined into a single bubble
      // rather than two.
      assertEquals(1, list.getAdapter().getCount());
      assertEquals("one\ntwo", ChatTest.bubble(list, 0).getText().toString());

      // Field 2 of the space-split first RRM line is reused as the session for bob's RSM reply.
      String session = first.split(" ")[2];
      bob.send("RSM", session, "hi");
      AppHost.waitUntil(() -> list.getAdapter().getCount() == 2, 20000);
      assertEquals("hi", ChatTest.bubble(list, 1).getText().toString());
      // Incoming text in the open chat leaves bob's group visible and the unread counter hidden.
      assertFalse(((ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn")).isHidden());
      assertEquals(View.GONE, main.findViewById(R.id.sessionNumber).getVisibility());
    }
  }
}
