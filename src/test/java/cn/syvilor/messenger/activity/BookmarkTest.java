/*
 * Shared helpers drive the web tab's bookmark UI from tests. markMenu opens the bookmark choice
 * dialog from main menu item 5, fillAndSave types into the latest dialog and presses OK, and
 * rowMenu long-presses a list row and picks an item. Each helper idles the main looper, so toasts
 * and list updates are in place before the caller asserts. The test runs one bookmark through the
 * whole cycle: save it, refuse a duplicate, open the list while main is paused, edit it, reopen it
 * in the web view after resume, and delete it.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import org.robolectric.shadows.ShadowInstrumentation;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class BookmarkTest {

  /**
   * The URL an edit moves a bookmark to; BookmarkRulesTest also saves a bookmark with it.
   */
  static final String OTHER = "http://updates.example/other.html";

  /** Fills the bookmark (or edit) dialog on screen and presses its OK button. */
  static void fillAndSave(String title, String url) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) d.findViewById(R.id.mark_title)).setText(title);
    if (url != null) {
      ((EditText) d.findViewById(R.id.mark_url)).setText(url);
    }
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the work posted by the OK click run, so the toast text and the list adapter are
    // current when this returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Web menu "bookmark", then the given item of its choice dialog. */
  static void markMenu(MainActivity main, int item) {
    // Main menu item 5 is the web tab's bookmark entry. In its choice dialog, item 0 saves the
    // current page and item 1 opens the bookmark list, as both tests use them.
    shadowOf(main).clickMenuItem(5);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Long-presses a row of the list and picks an item of its menu. */
  static void rowMenu(ListView list, int row, int item) {
    // getChildAt needs the row to be laid out on screen, unlike adapter access, so row must be a
    // visible child.
    list.getChildAt(row).performLongClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /**
   * Each adapter item is a Map keyed by column names such as BOOKMARK_URL and BOOKMARK_NAME.
   */
  static Map<?, ?> row(ListView list, int i) {
    return (Map<?, ?>) list.getAdapter().getItem(i);
  }

  @Test
  public void addOpenEditAndDeleteABookmark() {
    MainActivity main = WebTabTest.startMain();
    WebInfoActivity web = WebTabTest.webTab(main);
    shadowOf(web.webView).pushEntryToHistory(WebTabTest.HOME);
    markMenu(main, 0);
    fillAndSave("Home page", null);
    assertEquals(main.getString(R.string.mark_save_success), toast());
    markMenu(main, 0);
    fillAndSave("Home page", null);
    assertEquals(main.getString(R.string.mark_exist), toast());

    markMenu(main, 1);
    // Main is paused while the list screen covers it; the matching resume comes after a row is
    // clicked, before the loaded page is checked.
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
    BookMarkActivity marks = (BookMarkActivity) AppHost.follow(5000);
    ListView list = marks.findViewById(R.id.bookmark_list);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals(WebTabTest.HOME, row(list, 0).get("BOOKMARK_URL"));

    rowMenu(list, 0, 1);
    fillAndSave("Other page", OTHER);
    assertEquals(main.getString(R.string.mark_edit_success), toast());
    assertEquals("Other page", row(list, 0).get("BOOKMARK_NAME"));

    // Clicking a row finishes the list screen. The chosen URL shows up as WebTabTest.lastPage only
    // after main is resumed.
    shadowOf(list).performItemClick(0);
    assertEquals(true, marks.isFinishing());
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
    assertEquals(OTHER, WebTabTest.lastPage());

    markMenu(main, 1);
    marks = (BookMarkActivity) AppHost.follow(5000);
    list = marks.findViewById(R.id.bookmark_list);
    // Item 0 of the row menu deletes, while item 1, used above, edits; after the delete the list
    // is empty.
    rowMenu(list, 0, 0);
    assertEquals(0, list.getAdapter().getCount());
  }
}
