/*
 * Has the server push notices to alice, opens the sessions tab, waits for its system row to hold
 * them all, and opens NotificationActivity from that row. The test checks that the single notice's
 * text shows and that tapping it loads the notice's link in the web tab. NotificationDeleteTest
 * reuses openNotices and systemRow.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.model.ContactGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J18: system notices in the sessions tab's system row and NotificationActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class NotificationTest {

  static final String LINK = "http://updates.example/notice.html";

  /** Logs in, has the stand-in push the notices, and opens the system row of the sessions tab. */
  static NotificationActivity openNotices(MainActivity main, String... texts) {
    for (String text : texts) {
      // notice returns true only when the server accepted the notice for the account.
      assertTrue(AppHost.stubs().mccp.notice("alice@syvilor.cn", text, LINK));
    }
    main.findViewById(R.id.main_toolbar_session).performClick();
    // The one-element array lets the lambda store the found row, and each poll searches again
    // until a row holds every notice.
    int[] row = {-1};
    AppHost.waitUntil(() -> (row[0] = systemRow(main, texts.length)) >= 0, 20000);
    ListView sessions = (ListView) AppHost.tab(main).findViewById(R.id.session_list);
    // The click passes a null view, so the listener gets only the position.
    sessions.performItemClick(null, row[0], 0);
    return (NotificationActivity) AppHost.follow(5000);
  }

  /** The sessions tab's system row once it holds count notices, else -1. */
  static int systemRow(MainActivity main, int count) {
    // Returns -1 while another tab is on screen, so the wait keeps polling.
    if (!(AppHost.tab(main) instanceof SessionListActivity)) {
      return -1;
    }
    ListView sessions = (ListView) AppHost.tab(main).findViewById(R.id.session_list);
    for (int i = 0; i < sessions.getCount(); i++) {
      ContactGroup row = (ContactGroup) sessions.getItemAtPosition(i);
      // The system row is the group with sort order 1, and requiring the full member count means
      // every pushed notice has arrived.
      if (row.getSortOrder() == 1 && row.getMembers().size() == count) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void noticeListsAndItsTapOpensTheLinkInTheWebTab() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    NotificationActivity notices = openNotices(main, "Welcome");
    ListView list = (ListView) notices.findViewById(R.id.listView1);
    assertEquals(1, list.getCount());
    assertEquals("Welcome", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notification_tv_content)).getText().toString());
    list.performItemClick(null, 0, 0);
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof WebInfoActivity, 5000);
    assertEquals(LINK, WebTabTest.lastPage());
  }
}
