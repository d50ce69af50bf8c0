package cn.syvilor.messenger.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatMessage2;
import cn.syvilor.messenger.model.ContactGroup;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: `#%` debug commands typed in the chat box show their result there and are not sent. */
@RunWith(RobolectricTestRunner.class)
public class DebugCommandTest {

  private ConversationActivity chatWithBob() {
    AppHost.logIn("alice@syvilor.cn", "alice123");
    return (ConversationActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
        .putExtra("CURR_CONTACTCID", "bob@syvilor.cn"));
  }

  private static void send(ConversationActivity chat, String text) {
    ((EditText) chat.findViewById(R.id.conversation_input)).setText(text);
    chat.findViewById(R.id.conversation_send).performClick();
  }

  private static ChatMessage2 last(ContactGroup chat) {
    List members = chat.getMembers();
    return (ChatMessage2) members.get(members.size() - 1);
  }

  @Test
  public void debugCommandsShowLocallyAndAreNotSent() {
    ConversationActivity a = chatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    send(a, "#%debugon");
    assertTrue(CoreControler.isDebug);
    assertTrue(last(chat).getText().endsWith(a.getString(R.string.em_debug_enable)));
    send(a, "#%showinfo");
    assertTrue(CoreControler.isShowLogin);
    send(a, "#%dpgateway.example:9940");
    assertEquals("http://gateway.example:9940", RuntimeEnvironment.getApplication()
        .getSharedPreferences("msn_debug", Context.MODE_PRIVATE).getString("handipt", null));
    send(a, "#%showdp");
    assertTrue(last(chat).getText().endsWith("[hand input mode]DP=http://gateway.example:9940"));
    send(a, "#%resetdp");
    assertFalse(CoreControler.isHandInputDp);
    send(a, "#%showdp");
    assertTrue(last(chat).getText().contains("[system dp mode]first using:"));
    assertFalse(CoreControler.pendingMessages.containsKey("bob@syvilor.cn"));
  }
}
