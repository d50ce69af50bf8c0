/*
 * Runs WeiboTest's authorisation flow once and waits until the two sinaweibo preference entries
 * are written. It then closes the first run through dialog 2's positive button and signs in again.
 * The weibo row must now open the assistant directly, and a post made there must reach the weibo
 * host.
 */
package cn.syvilor.messenger.weibo2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.WeiboAssistActivity;
import cn.syvilor.messenger.activity.WebTabTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25: the access token kept after authorising is read back on the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class WeiboKeptTokenTest {

  @Test
  public void keptTokenIsUsedOnTheNextStart() throws Exception {
    MainActivity main = WeiboTest.logIn();
    WeiboTest.tapWeiboRow(main);
    WeiboTest.followAuthorizePage(main);
    WeiboTest.resolveAndStart();
    // Two entries in these preferences mark the token as kept; WeiboTest waits on the same count.
    AppHost.waitUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("sinaweibo", 0).getAll().size() == 2, 20000);
    main.showDialog(2);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity again = WeiboTest.logIn();
    WeiboTest.tapWeiboRow(again);
    // The next started activity must be the assistant itself, with no authorize page first, which
    // is what shows the kept token was read back.
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(WeiboAssistActivity.class.getName(), next.getComponent().getClassName());
    AppHost.start(next).findViewById(R.id.weibo_release).performClick();
    WeiboTest.send("with the kept token");
    AppHost.waitUntil(() -> AppHost.stubs().weibo.posts.size() == 1, 20000);
  }
}
