/*
 * Types into the contact tab's search box and reads the filtered roster from AppHost.roster, whose
 * entries have the form "group/email". A name fragment and then an account fragment each leave one
 * contact, and clearing the box restores both contacts in group order. Options item Menu.FIRST + 2
 * opens the sort dialog: choice 1 moves Friends off the top and choice 0 puts it back.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.widget.EditText;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J8: the search box filters by name or account and clearing restores; the sort dialog regroups. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

  @Test
  public void searchAndSort() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.roster(main).size() == 2, 10000);
    ContactListActivity list = (ContactListActivity) AppHost.tab(main);
    EditText search = (EditText) list.findViewById(R.id.serach);
    search.setText("caro");
    AppHost.waitUntil(() -> AppHost.roster(main).size() == 1, 5000);
    System.out.println("JB search " + AppHost.roster(main));
    assertEquals(Collections.singletonList("carol@syvilor.cn"), tails(main));
    search.setText("bob@syv");
    // The wait is on the email list rather than the size, because the roster already had one entry
    // before this filter applied.
    AppHost.waitUntil(() -> tails(main).equals(Collections.singletonList("bob@syvilor.cn")), 5000);
    search.setText("");
    AppHost.waitUntil(() -> AppHost.roster(main).size() == 2, 5000);
    assertEquals(Arrays.asList("Friends/bob@syvilor.cn", "Work/carol@syvilor.cn"), AppHost.roster(main));

    // Sorting is checked only by whether the first entry starts with "Friends/", not by the full
    // order.
    list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
    AppHost.waitUntil(() -> !AppHost.roster(main).get(0).startsWith("Friends/"), 5000);
    System.out.println("JB sorted " + AppHost.roster(main));
    list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
    AppHost.waitUntil(() -> AppHost.roster(main).get(0).startsWith("Friends/"), 5000);
  }

  static java.util.List<String> tails(MainActivity main) {
    java.util.List<String> t = new java.util.ArrayList<>();
    for (String r : AppHost.roster(main)) {
      t.add(r.substring(r.indexOf('/') + 1));
    }
    return t;
  }
}
