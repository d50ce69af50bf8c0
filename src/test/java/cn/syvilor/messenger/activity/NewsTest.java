/*
 * Starts NewsAvtivity by class name with a url extra, as an outside app would, after checking that
 * the manifest exports it. The test then exercises the six-item options menu: saving a bookmark,
 * reloading, a history move at the newest page, and copying the url. Finally the home icon returns
 * to MainActivity's web tab. WebTabTest.PageLog records loaded pages, and BookmarkTest fills the
 * bookmark form and reads toasts.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class NewsTest {

  static final String NEWS = "http://updates.example/news.html";

  @Test
  public void newsPageOpensFromItsIntentAndItsOptionsWork() {
    MainActivity main = WebTabTest.startMain();
    // As a host outside the app starts it (am start -n ... --es url ...): by name, the manifest exporting it.
    Intent open = new Intent().setClassName("cn.syvilor.messenger", NewsAvtivity.class.getName()).putExtra("url", NEWS);
    assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.exported);
    NewsAvtivity news = (NewsAvtivity) AppHost.start(open);
    assertEquals(NEWS, WebTabTest.lastPage());
    ShadowWebView page = shadowOf(news.webView);
    // With only this entry in the WebView's history, item 2 answers with the to_latest_page toast.
    page.pushEntryToHistory(NEWS);
    RoboMenu menu = new RoboMenu(news);
    news.onCreateOptionsMenu(menu);
    assertEquals(6, menu.size());

    shadowOf(news).clickMenuItem(5);
    // Item 5 opens a choice dialog, and its first entry shows the bookmark form once the looper
    // idles.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    BookmarkTest.fillAndSave("News", null);
    assertEquals(news.getString(R.string.mark_save_success), BookmarkTest.toast());
    // The saved page lands in the "Bookmark" preferences as url1.
    assertEquals(NEWS, news.getSharedPreferences("Bookmark", 0).getString("url1", null));

    shadowOf(news).clickMenuItem(3);
    // Item 3 reloads the page exactly once.
    assertEquals(1, page.getReloadInvocations());
    shadowOf(news).clickMenuItem(2);
    assertEquals(news.getString(R.string.to_latest_page), BookmarkTest.toast());
    shadowOf(news).clickMenuItem(6);
    ClipboardManager cm = (ClipboardManager) news.getSystemService(Context.CLIPBOARD_SERVICE);
    // Item 6 puts the current page's url on the clipboard.
    assertEquals(NEWS, cm.getPrimaryClip().getItemAt(0).getText().toString());

    news.findViewById(R.id.icon_home).performClick();
    MainActivity back = (MainActivity) AppHost.follow(5000);
    assertTrue(WebTabTest.tab(back) instanceof WebInfoActivity);
  }
}
