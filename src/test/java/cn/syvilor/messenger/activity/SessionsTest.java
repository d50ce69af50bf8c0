/*
 * Follows bob's messages through alice's sessions tab. It checks the unread badge, the sound and
 * the content of bob's row, and that rows are reused properly. It then checks the notification
 * raised while the app is stopped behind another task, removing bob's chat by long press, and
 * clearing all chats from the menu. Bob is a scripted Peer whose session number doubles as the
 * notification id. The static row helper finds a chat by its contact's group name; it returns -1
 * when the list has no adapter or no such chat, so waits can poll it.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.PersonalContact;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

  /**
   * J13: bob's text shows in the sessions tab (last message, time, unread mark, badge); while the app is
   * in the background the next raises a notification; closing the chat and clearing all ask first.
   */
  @Test
  public void sessionsTabListsUnreadChatsAndBackgroundMessagesNotify() throws Exception {
    // Media sources get a duration, so the alert player can be prepared and started.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // the device plays sounds
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      // The returned session id is used for every later message and, parsed as an int, as the
      // notification id.
      String session = bob.openChat("alice@syvilor.cn");
      // The alert player is already prepared once alice is signed in, before any message.
      assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(CoreControler.alertPlayer).getState());
      // The text is sent with %20 for its space; the row below must show it decoded as "hello
      // alice".
      bob.send("RSM", session, "hello%20alice");
      TextView badge = (TextView) main.findViewById(R.id.sessionNumber);
      // The badge on the sessions button appears only once the message is counted, and one message
      // gives a count of "1".
      AppHost.waitUntil(() -> badge.getVisibility() == View.VISIBLE, 20000);
      assertEquals("1", badge.getText().toString());
      // The sound may already have finished playing by the time this is read, so both STARTED and
      // PLAYBACK_COMPLETED are accepted.
      ShadowMediaPlayer.State sound = shadowOf(CoreControler.alertPlayer).getState(); // news ringing is on
      assertTrue(String.valueOf(sound), sound == ShadowMediaPlayer.State.STARTED || sound == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);

      main.findViewById(R.id.main_toolbar_session).performClick();
      AppHost.waitUntil(() -> AppHost.tab(main) instanceof SessionListActivity, 10000);
      SessionListActivity sessions = (SessionListActivity) AppHost.tab(main);
      ListView list = (ListView) sessions.findViewById(R.id.session_list);
      // Looks up bob's chat by address instead of assuming its position, because the list also
      // holds other rows such as the PersonalContact row.
      int row = row(list, "bob@syvilor.cn");
      View view = list.getAdapter().getView(row, null, list);
      assertEquals("hello alice", ((TextView) view.findViewById(R.id.ses_tv_autograph)).getText().toString());
      // Only checks that a time is shown, since its text depends on the clock.
      assertFalse(((TextView) view.findViewById(R.id.ses_tv_time)).getText().toString().isEmpty());
      assertEquals(View.VISIBLE, view.findViewById(R.id.session_new).getVisibility());
      // the list hands the weibo assistant's row, which hides the avatar and text, back for bob's chat
      View weibo = null;
      // Stops at the first item that is a PersonalContact and keeps a fresh view built for it.
      for (int i = 0; weibo == null; i++) {
        weibo = list.getAdapter().getItem(i) instanceof PersonalContact ? list.getAdapter().getView(i, null, list) : null;
      }
      // Passing that view as convertView must bring back the avatar and text that the
      // PersonalContact row hid.
      View reused = list.getAdapter().getView(row, weibo, list);
      assertEquals(View.VISIBLE, reused.findViewById(R.id.ses_iv_image).getVisibility());
      assertEquals(View.VISIBLE, reused.findViewById(R.id.ses_tv_autograph).getVisibility());

      // the user goes to the home screen: another package's task is on top when the app stops
      ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
      // A task from a launcher package on top makes the stopped app count as being in the
      // background.
      home.topActivity = new ComponentName("com.android.launcher", "Home");
      shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
          .setTasks(Collections.singletonList(home));
      new Instrumentation().callActivityOnStop(main);
      bob.send("RSM", session, "still%20there?");
      NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
      // The notification is looked up under the session number, so a message from another session
      // would not match.
      AppHost.waitUntil(() -> shadowOf(notifications).getNotification(Integer.parseInt(session)) != null, 20000);
      Notification note = shadowOf(notifications).getNotification(Integer.parseInt(session));
      // The ticker ends with the decoded text of the last message.
      assertTrue(String.valueOf(note.tickerText), note.tickerText.toString().endsWith("still there?"));
      // Resuming main puts the app back in the foreground before the removal steps.
      new Instrumentation().callActivityOnResume(main);

      // Long-pressing bob's row asks for confirmation; accepting it removes the chat and hides the
      // badge.
      list.getOnItemLongClickListener().onItemLongClick(list, view, row, row);
      ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      AppHost.waitUntil(() -> badge.getVisibility() == View.GONE, 10000);
      assertEquals(-1, row(list, "bob@syvilor.cn"));

      // A new message brings bob's chat back into the emptied list.
      bob.send("RSM", session, "back");
      AppHost.waitUntil(() -> row(list, "bob@syvilor.cn") >= 0, 20000);
      int back = row(list, "bob@syvilor.cn");
      // Clicking the row opens the conversation, whose last bubble must hold the new message.
      list.performItemClick(list.getAdapter().getView(back, null, list), back, back);
      ConversationActivity chat = (ConversationActivity) AppHost.follow(10000);
      ListView bubbles = (ListView) chat.findViewById(R.id.conversation_list);
      assertEquals("back", ChatTest.bubble(bubbles, bubbles.getAdapter().getCount() - 1).getText().toString());
      // Menu item 2 of the sessions tab clears all chats after confirmation; bob's row and the
      // badge must both be gone.
      sessions.onOptionsItemSelected(new RoboMenuItem(2));
      ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      AppHost.waitUntil(() -> row(list, "bob@syvilor.cn") < 0 && badge.getVisibility() == View.GONE, 10000);
    }
  }

  /** The sessions list's row of the chat with email, or -1. */
  static int row(ListView list, String email) {
    // Re-reads the adapter on every pass, because the list may swap adapters between polls.
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      if (email.equals(((ContactGroup) list.getAdapter().getItem(i)).getGroupName())) {
        return i;
      }
    }
    return -1;
  }
}
