/*
 * Checks the pushed-ad path from start to finish. After sign-in the server pushes two ads. shownAd
 * is then polled over the contact list's two ad image slots until one of them holds a visible
 * picture. A touch on that picture's parent must switch the main screen to the web tab, and the
 * page WebTabTest.lastPage recorded must be the second ad's link.
 */
package cn.syvilor.messenger.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.WebInfoActivity;
import cn.syvilor.messenger.activity.WebTabTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J27: an ad the server pushes (RPA) shows in the contact list; a tap opens it in the web tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class AdTest {

  /** The ad picture the contact list shows: pinned above the toolbar or as the list's footer. */
  static ImageView shownAd(Activity contacts) {
    // Each slot must have its picture set and be on screen to count, so an empty or hidden
    // placeholder is skipped.
    for (int id : new int[] {R.id.adImage, R.id.adImage_2}) {
      ImageView image = contacts.findViewById(id);
      if (image != null && image.getDrawable() != null && image.isShown()) {
        return image;
      }
    }
    // Null means no ad shows yet; the test polls until this changes.
    return null;
  }

  @Test
  public void pushedAdShowsAndATapOpensIt() {
    MainActivity main = AppHost.startAtLogin(true);
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity, 20000);
    Activity contacts = AppHost.tab(main);
    // Gives the contact tab the main activity as its parent, as an embedded child has, so code in
    // the tab that reaches its parent finds it.
    shadowOf(contacts).setParent(main);
    // An ad announced with no size fetches nothing, and the next ad's picture still comes.
    assertTrue(AppHost.stubs().mccp.pushAd("alice@syvilor.cn", 1, "Winter sale", "http://mobile.example/old.html", 0));
    // pushAd returns false when the account is not signed in, so these asserts also prove the
    // login reached the server.
    assertTrue(AppHost.stubs().mccp.pushAd("alice@syvilor.cn", 1, "Spring sale", "http://mobile.example/ad.html"));
    AppHost.waitUntil(() -> shownAd(contacts) != null, 20000);
    View ad = (View) shownAd(contacts).getParent();
    long now = SystemClock.uptimeMillis();
    // Only an ACTION_DOWN at (5, 5) is sent; the test expects that alone to open the ad.
    ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof WebInfoActivity, 10000);
    // Getting the second ad's link rather than the first shows the zero-size ad neither blocked
    // nor replaced it.
    assertEquals("http://mobile.example/ad.html", WebTabTest.lastPage());
  }
}
