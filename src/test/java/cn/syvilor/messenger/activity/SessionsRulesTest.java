/*
 * Checks that turning off the new-message sound in settings keeps an incoming message silent while
 * still marking the chat unread. It reuses SettingsTest's sign-in and settings-opening helpers.
 * Bob, a scripted Peer, sends a message, and the test waits for alice's contact entry for bob to
 * change. It then reads the state of the shared alert player.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SessionsRulesTest {

  /** With the new-message sound turned off in the settings, a message marks its chat unread in silence. */
  @Test
  public void newMessageSoundOffKeepsMessagesSilent() throws Exception {
    // Gives every media source a 2000 ms duration with no preparation delay, so the shadow player
    // can reach PREPARED and STARTED.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // the device plays sounds
    MainActivity main = SettingsTest.logIn();
    SettingsActivity settings = SettingsTest.openSettings(main);
    CheckBox ringing = (CheckBox) settings.findViewById(R.id.news_ringing);
    // The new-message sound starts out on, so a single click turns it off.
    assertTrue(ringing.isChecked());
    ringing.performClick();
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      // Bob opens a chat with alice and sends "quiet" in that session.
      bob.send("RSM", bob.openChat("alice@syvilor.cn"), "quiet");
      // Waits for bob's entry in CoreControler.contactMap to exist and report isHidden, which the
      // message sets on arrival.
      AppHost.waitUntil(() -> CoreControler.contactMap.get("bob@syvilor.cn") != null
          && ((ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn")).isHidden(), 20000);
      // PREPARED rather than STARTED or PLAYBACK_COMPLETED proves the player was never started for
      // the message.
      assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(CoreControler.alertPlayer).getState());
    }
  }
}
