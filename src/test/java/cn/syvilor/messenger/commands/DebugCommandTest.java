/*
 * Runs #% commands in the chat from ChatCommandTest and checks their effects on CoreControler's
 * static flags and on the msn_debug preferences, along with the line each command shows in the
 * chat.
 */
package cn.syvilor.messenger.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: `#%` debug commands typed in the chat box show their result there and are not sent. */
@RunWith(RobolectricTestRunner.class)
public class DebugCommandTest {

  @Test
  public void debugCommandsShowLocallyAndAreNotSent() {
    ConversationActivity a = ChatCommandTest.chatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    ChatCommandTest.send(a, "#%debugon");
    assertTrue(CoreControler.isDebug);
    assertTrue(ChatCommandTest.last(chat).getText().endsWith(a.getString(R.string.em_debug_enable)));
    ChatCommandTest.send(a, "#%showinfo");
    assertTrue(CoreControler.isShowLogin);
    ChatCommandTest.send(a, "#%dpgateway.example:9940");
    assertEquals("http://gateway.example:9940", RuntimeEnvironment.getApplication()
        .getSharedPreferences("msn_debug", Context.MODE_PRIVATE).getString("handipt", null));
    ChatCommandTest.send(a, "#%showdp");
    assertTrue(ChatCommandTest.last(chat).getText().endsWith("[hand input mode]DP=http://gateway.example:9940"));
    // resetdp clears hand-input mode, so showdp then reports system mode instead of the stored
    // address.
    ChatCommandTest.send(a, "#%resetdp");
    assertFalse(CoreControler.isHandInputDp);
    ChatCommandTest.send(a, "#%showdp");
    assertTrue(ChatCommandTest.last(chat).getText().contains("[system dp mode]first using:"));
    // None of the commands may leave a pending message for the peer.
    assertFalse(CoreControler.pendingMessages.containsKey("bob@syvilor.cn"));
  }
}
