/*
 * Checks the bookmark dialog's rules on the web tab with WebTabTest.HOME in the history. An empty
 * title and then an empty URL are each answered by their own toast, after which two bookmarks are
 * saved, the second titled "Home" at BookmarkTest.OTHER. In the bookmark list, editing row 0 to
 * "Home" is refused as existing. Row 1, which already has that title, may keep it and change its
 * URL.
 */
package cn.syvilor.messenger.activity;

import static cn.syvilor.messenger.activity.BookmarkTest.fillAndSave;
import static cn.syvilor.messenger.activity.BookmarkTest.markMenu;
import static cn.syvilor.messenger.activity.BookmarkTest.row;
import static cn.syvilor.messenger.activity.BookmarkTest.rowMenu;
import static cn.syvilor.messenger.activity.BookmarkTest.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class BookmarkRulesTest {

  /** Empty fields are refused; a title inside a stored one is new; an edit may keep its own title but not take another's. */
  @Test
  public void emptyFieldsAndOtherTitlesAreRefusedAnEditMayKeepItsTitle() {
    MainActivity main = WebTabTest.startMain();
    WebInfoActivity web = WebTabTest.webTab(main);
    shadowOf(web.webView).pushEntryToHistory(WebTabTest.HOME);
    markMenu(main, 0);
    // A null url leaves the dialog's URL field as it was shown, so only the empty title can cause
    // this refusal.
    fillAndSave("", null);
    assertEquals(main.getString(R.string.mark_title_null), toast());
    markMenu(main, 0);
    fillAndSave("Home page", "");
    assertEquals(main.getString(R.string.mark_url_null), toast());
    markMenu(main, 0);
    fillAndSave("Home page", null);
    markMenu(main, 0);
    // "Home" is contained in the stored "Home page" and is still accepted as a new title.
    fillAndSave("Home", BookmarkTest.OTHER);

    // Item 1 of the bookmark dialog opens the list screen, which follow waits up to 5 seconds to
    // reach.
    markMenu(main, 1);
    ListView list = ((BookMarkActivity) AppHost.follow(5000)).findViewById(R.id.bookmark_list);
    assertEquals(2, list.getAdapter().getCount());
    // Row 0 holds "Home page", so renaming it to "Home" collides with row 1 and must be refused.
    rowMenu(list, 0, 1);
    fillAndSave("Home", null);
    assertEquals(main.getString(R.string.mark_exist), toast());
    // Row 1 keeps its own title "Home", so only the URL change is saved, and the row's
    // BOOKMARK_URL shows it afterwards.
    rowMenu(list, 1, 1);
    fillAndSave("Home", "http://updates.example/new.html");
    assertEquals(main.getString(R.string.mark_edit_success), toast());
    assertEquals("http://updates.example/new.html", row(list, 1).get("BOOKMARK_URL"));
  }
}
