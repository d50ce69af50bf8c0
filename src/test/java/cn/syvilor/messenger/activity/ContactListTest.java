/*
 * Logs alice in and reads the contact tab's expandable list through small helpers that build group
 * and child rows directly from the adapter. The test waits for the two roster entries, then checks
 * that group 0 shows 0 of 1 online with the hidden status icon and bob's name. It expands and
 * collapses the group. Finally it logs bob in as a Peer and waits for the count and icon to
 * follow, including a status change sent as RES.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: the roster fills the list; groups expand and collapse with online counts; bob's presence shows. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

  static ExpandableListView list(MainActivity main) {
    return (ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist);
  }

  /**
   * Joins the group row's online and total counts as "online/sum", for example "0/1" while bob is
   * offline and "1/1" once he logs in.
   */
  static String online(MainActivity main, int group) {
    View row = list(main).getExpandableListAdapter().getGroupView(group, false, null, list(main));
    return ((TextView) row.findViewById(R.id.tv_contact_group_online)).getText() + "/"
        + ((TextView) row.findViewById(R.id.tv_contact_group_sum)).getText();
  }

  static int icon(MainActivity main, int group) {
    View row = list(main).getExpandableListAdapter().getChildView(group, 0, true, null, list(main));
    // Compares the drawable by the resource id it was created from, such as
    // R.drawable.status_busy, rather than by its pixels.
    return shadowOf(((ImageView) row.findViewById(R.id.constact_child_icon)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void rosterGroupsAndPresence() throws Exception {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.roster(main).size() == 2, 10000);
    // The "Signing in…" bar goes once the roster is in.
    AppHost.waitUntil(() -> AppHost.tab(main).findViewById(R.id.updateView).getVisibility() != View.VISIBLE, 10000);
    assertEquals("0/1", online(main, 0));
    assertEquals(R.drawable.status_hide, icon(main, 0));
    View child = list(main).getExpandableListAdapter().getChildView(0, 0, true, null, list(main));
    assertEquals("Bob", ((TextView) child.findViewById(R.id.tv_constact_child_name)).getText().toString());

    ExpandableListView view = list(main);
    assertFalse(view.isGroupExpanded(0));
    // A click on group row 0 expands it only after the click is handled, hence the wait;
    // collapseGroup then takes effect at once.
    view.performItemClick(view.getChildAt(0), 0, 0);
    AppHost.waitUntil(() -> view.isGroupExpanded(0), 2000);
    view.collapseGroup(0);
    assertFalse(view.isGroupExpanded(0));

    try (Peer bob = new Peer("bob@syvilor.cn", "bob12345")) {
      AppHost.waitUntil(() -> online(main, 0).equals("1/1"), 60000);
      assertEquals(R.drawable.status_online, icon(main, 0));
      // RES with arguments 2 and 7 is expected to move bob's icon to status_busy within 60
      // seconds.
      bob.send("RES", "2", "7");
      AppHost.waitUntil(() -> icon(main, 0) == R.drawable.status_busy, 60000);
    }
  }
}
