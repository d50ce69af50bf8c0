/*
 * Tests the web tab and the login screen's menu inside MainActivity's embedded tabs. PageLog
 * replaces the WebView shadow for the whole class and keeps a static list of every page URL
 * loaded, so lastPage shows where the code navigated. Tab activities are reached through the
 * LocalActivityManager, and tab is called on each look-up so every activity used has its parent
 * set.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.webkit.WebView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class WebTabTest {

  static final String HOME = "http://updates.example/home.html";

  /** Records every page (not script) the code asks a WebView to load. */
  @Implements(WebView.class)
  public static class PageLog extends ShadowWebView {
    /**
     * Static, so it outlives a single WebView; the menu-item 4 check clears it first to see only
     * new loads.
     */
    public static final List<String> pages = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      // javascript: URLs are skipped so injected scripts never hide the last page loaded.
      if (!url.startsWith("javascript:")) {
        pages.add(url);
      }
      // Calling super keeps ShadowWebView's own bookkeeping, such as the loaded URL, intact.
      super.loadUrl(url);
    }
  }

  static MainActivity startMain() {
    AppHost.pointAtStubs(true);
    AppHost.launch();
    MainActivity main = (MainActivity) AppHost.follow(20000);
    // The main activity can appear before its first tab exists, so this waits for the current
    // child.
    AppHost.waitUntil(() -> main.getLocalActivityManager().getCurrentActivity() != null, 10000);
    tab(main);
    return main;
  }

  /** The tab's activity, its parent set as Android sets it for an embedded child. */
  static Activity tab(MainActivity main) {
    Activity child = main.getLocalActivityManager().getCurrentActivity();
    shadowOf(child).setParent(main);
    return child;
  }

  static WebInfoActivity webTab(MainActivity main) {
    // bottom_3 switches to the web tab; the cast fails if any other tab comes up.
    main.findViewById(R.id.bottom_3).performClick();
    return (WebInfoActivity) tab(main);
  }

  public static String lastPage() {
    // Throws if no page has been loaded yet.
    return PageLog.pages.get(PageLog.pages.size() - 1);
  }

  @Test
  public void webTabLoadsHomeAndNavigates() {
    MainActivity main = startMain();
    WebInfoActivity web = webTab(main);
    assertEquals(HOME, lastPage());
    PageLog page = (PageLog) shadowOf(web.webView);
    // History is pushed by hand because the shadow loads nothing; with two entries the current one
    // is the second, so going back must land on HOME.
    page.pushEntryToHistory(HOME);
    page.pushEntryToHistory("http://updates.example/other.html");
    web.findViewById(R.id.icon_retreat).performClick();
    assertEquals(1, page.getGoBackInvocations());
    assertEquals(HOME, web.webView.getOriginalUrl());
    web.findViewById(R.id.icon_advance).performClick();
    assertEquals(1, page.getGoForwardInvocations());
    // A second forward from the newest entry must show the to_latest_page toast.
    web.findViewById(R.id.icon_advance).performClick();
    assertEquals(web.getString(R.string.to_latest_page), ShadowToast.getTextOfLatestToast());
    web.findViewById(R.id.icon_refresh).performClick();
    assertEquals(1, page.getReloadInvocations());
    // Menu ids 1, 6 and 4 act on the web tab: going back, putting HOME on the clipboard, and
    // loading HOME as the only new page.
    shadowOf(main).clickMenuItem(1);
    assertEquals(2, page.getGoBackInvocations());
    shadowOf(main).clickMenuItem(6);
    ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(HOME, cm.getPrimaryClip().getItemAt(0).getText().toString());
    PageLog.pages.clear();
    shadowOf(main).clickMenuItem(4);
    assertEquals(List.of(HOME), PageLog.pages);
  }

  @Test
  public void loginMenuFeedbackHelpAndAboutShowWhatTheySay() {
    MainActivity main = startMain();
    assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof LoginActivity);
    // Login menu ids count from Menu.FIRST: +6 shows help, +7 shows about (its message only has to
    // start with about_details), +8 opens the feedback page in the web tab.
    shadowOf(main).clickMenuItem(Menu.FIRST + 6);
    ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(main.getString(R.string.help_details), help.getMessage().toString());
    shadowOf(main).clickMenuItem(Menu.FIRST + 7);
    ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(about.getMessage().toString().startsWith(main.getString(R.string.about_details)));
    shadowOf(main).clickMenuItem(Menu.FIRST + 8);
    assertTrue(tab(main) instanceof WebInfoActivity);
    assertEquals("http://feedback.example/3g/feedback.html", lastPage());
  }
}
