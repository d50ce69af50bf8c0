package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.UserAccount;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /**
   * Counts the contacts in all groups of the contact tab's expandable list, and 0 while the list
   * has no adapter yet; for example two groups holding 1 and 1 give 2.
   */
  static int contactsShown(MainActivity main) {
    ExpandableListAdapter list = ((ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist)).getExpandableListAdapter();
    int n = 0;
    if (list == null) {
      return 0;
    }
    for (int g = 0; g < list.getGroupCount(); g++) {
      n += list.getChildrenCount(g);
    }
    return n;
  }

  /** AppHost.logIn, with each tab's parent set as Android sets it for an embedded child. */
  static MainActivity logIn() {
    MainActivity main = AppHost.startAtLogin(true);
    WebTabTest.tab(main);
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity && contactsShown(main) > 0, 30000);
    WebTabTest.tab(main);
    return main;
  }

  /** Opens settings from the contact list menu; the host pauses and stops the main screen under it. */
  static SettingsActivity openSettings(MainActivity main) {
    // Menu.FIRST + 3 opens settings; main is paused before the new screen is taken.
    shadowOf(main).clickMenuItem(Menu.FIRST + 3);
    Instrumentation host = ShadowInstrumentation.getInstrumentation();
    host.callActivityOnPause(main);
    SettingsActivity settings = (SettingsActivity) AppHost.follow(5000);
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = settings.getComponentName();
    // The settings screen is made the top task before main is stopped, so the stop happens with
    // the app itself still on top.
    shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    host.callActivityOnStop(main);
    return settings;
  }

  /**
   * Toggles six settings and checks their effect on the running app, on what bob and carol see,
   * and on what is stored for the next start. Carol is signed in before settings are changed, and
   * bob after. The sound player's state shows whether a sign-in sound played, and the stored
   * account row and the night-mode preference are read back at the end.
   */
  @Test
  public void settingsAreKeptAndApplied() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the device plays sounds
    MainActivity main = logIn();
    // Two contacts are listed before only_online is turned on.
    assertEquals(2, contactsShown(main));
    Peer carol = new Peer("carol@syvilor.cn", "carol123");
    // Carol signing in starts the sign-in sound, because it is on at first.
    AppHost.waitUntil(() -> shadowOf(CoreControler.soundPlayer).getState() == ShadowMediaPlayer.State.STARTED, 15000); // the sign-in sound is on at first
    // Pausing the player lets the later PAUSED check show that bob's sign-in started no new sound.
    CoreControler.soundPlayer.pause();
    // Alice's presence line as carol should keep seeing it, built from the status held before any
    // setting changes.
    String presence = " alice@syvilor.cn 1 " + CoreControler.account.getStatus() + " ";
    SettingsActivity settings = openSettings(main);
    // One click on each checkbox flips it from its starting state.
    for (int id : new int[] {R.id.only_online, R.id.nightmode, R.id.settings_update_icon,
        R.id.settings_update_profile, R.id.news_ringing, R.id.upline_ringing}) {
      settings.findViewById(id).performClick();
    }
    assertEquals(View.VISIBLE, settings.findViewById(R.id.nightcover_setting).getVisibility());
    // The two sound settings' new states are kept to compare with the stored account row at the
    // end.
    boolean news = ((CheckBox) settings.findViewById(R.id.news_ringing)).isChecked();
    boolean upline = ((CheckBox) settings.findViewById(R.id.upline_ringing)).isChecked();
    settings.findViewById(R.id.settings_btn_back).performClick();
    assertTrue(settings.isFinishing());
    // The icon and profile toggles must not change alice's presence as carol receives it.
    assertTrue(carol.await("RCN ").contains(presence)); // carol still sees alice's own presence
    assertEquals(((CheckBox) settings.findViewById(R.id.settings_update_icon)).isChecked(), CoreControler.isIconSupportEnabled());
    Instrumentation host = ShadowInstrumentation.getInstrumentation();
    // Plays the lifecycle calls main gets when settings closes, so it applies the changed
    // settings.
    host.callActivityOnRestart(main);
    host.callActivityOnStart(main);
    host.callActivityOnResume(main);
    // With only_online on, offline bob is hidden and only carol is listed.
    assertEquals(1, contactsShown(main));
    assertEquals(View.VISIBLE, main.findViewById(R.id.NightCover).getVisibility());
    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      // Bob signing in brings the count back to 2.
      AppHost.waitUntil(() -> contactsShown(main) == 2, 15000);
      assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(CoreControler.soundPlayer).getState()); // turned off, no sound for bob
    }
    carol.close();

    // What the next start reads: the account's row and the night-mode setting.
    UserAccount kept = CoreControler.chatDatabase.getLastLoginAccount();
    // The row read at the next start has isPinned, isHidden and isStarred set, isEnabled equal to
    // the news checkbox, and isMuted equal to the opposite of the sign-in sound checkbox.
    assertTrue(kept.isPinned() && kept.isHidden() && kept.isStarred());
    assertEquals(news, kept.isEnabled());
    assertEquals(upline, !kept.isMuted());
    assertTrue(main.getSharedPreferences("msn_debug", 0).getBoolean("isNightMode", false));
    settings = openSettings(main);
    // Reopening settings shows the saved checkboxes.
    assertTrue(((CheckBox) settings.findViewById(R.id.only_online)).isChecked());
    assertTrue(((CheckBox) settings.findViewById(R.id.nightmode)).isChecked());
    settings.findViewById(R.id.upline_ringing).performClick(); // the sign-in sound, turned off above, back on
    settings.findViewById(R.id.settings_btn_back).performClick();
    // Closing settings must store the turned-on sign-in sound at once, so the row is no longer
    // muted.
    assertTrue(((CheckBox) settings.findViewById(R.id.upline_ringing)).isChecked() && !CoreControler.chatDatabase.getLastLoginAccount().isMuted());
  }
}
