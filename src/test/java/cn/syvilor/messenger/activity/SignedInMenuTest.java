/*
 * Walks through three items of the signed-in contact list's menu. It reads the traffic dialog's
 * message and the update check's answer. Opening feedback must load its page in a web tab, whose
 * address the WebTabTest.PageLog shadow records.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J22's and J26's items in the signed-in contact list's menu: traffic, check for updates and feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class SignedInMenuTest {

  @Test
  public void trafficShowsTheDataUsedUpdateCheckTheNewestVersionAndFeedbackOpensItsPage() {
    MainActivity main = SettingsTest.logIn();
    // Menu.FIRST + 10 shows the traffic dialog.
    shadowOf(main).clickMenuItem(Menu.FIRST + 10);
    String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    // The message is the resource text followed by whole kilobytes, so 5000 bytes would read as
    // 4KB.
    assertEquals(main.getString(R.string.alreadyusebytes) + (CoreControler.trafficBytes / 1024) + "KB", shown);
    // Menu.FIRST + 13 checks for updates; its dialog appears only after the main looper has run.
    shadowOf(main).clickMenuItem(Menu.FIRST + 13);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("You have the newest version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Menu.FIRST + 8 opens feedback as a WebInfoActivity tab.
    shadowOf(main).clickMenuItem(Menu.FIRST + 8);
    assertEquals(WebInfoActivity.class, AppHost.tab(main).getClass());
    assertEquals("http://mobile.example/3g/feedback.html", WebTabTest.lastPage());
  }
}
