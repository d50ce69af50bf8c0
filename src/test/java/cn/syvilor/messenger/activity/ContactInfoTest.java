/*
 * Opens bob's ContactInfoActivity from the friend_info button of the first child in a group, then
 * checks the email line and toggles block twice through the confirm dialog. It then opens history
 * and talk, and deletes bob with the block box ticked. Each network effect is polled for up to 60
 * seconds: block state on the mccp stub together with the contact's isVip flag, and removal on
 * AppHost.roster.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: contact info shows bob; block and unblock reach the stand-in; history and talk open; delete (also blocking) removes him. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

  /**
   * Builds child 0 of the given group straight from the adapter, clicks its friend_info button and
   * returns the activity that follow reaches.
   */
  static ContactInfoActivity open(ExpandableListView view, int group) {
    view.getExpandableListAdapter().getChildView(group, 0, true, null, view).findViewById(R.id.friend_info).performClick();
    return (ContactInfoActivity) AppHost.follow(5000);
  }

  @Test
  public void infoBlockHistoryTalkDelete() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    ExpandableListView view = (ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist);
    ContactInfoActivity info = open(view, 0);
    assertEquals("Email: bob@syvilor.cn", ((TextView) info.findViewById(R.id.profile_tv_email)).getText().toString());

    info.findViewById(R.id.profile_btn_block).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // After a confirmed block, both the stub's block list and the shown contact's isVip must turn
    // true.
    AppHost.waitUntil(() -> AppHost.stubs().mccp.isBlocked("alice@syvilor.cn", "bob@syvilor.cn") && info.contact.isVip(), 60000);
    // The same button now unblocks, and both conditions must turn back to false.
    info.findViewById(R.id.profile_btn_block).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.waitUntil(() -> !AppHost.stubs().mccp.isBlocked("alice@syvilor.cn", "bob@syvilor.cn") && !info.contact.isVip(), 60000);

    info.findViewById(R.id.profile_btn_history).performClick();
    assertTrue(AppHost.follow(5000) instanceof HistoryActivity);
    info.findViewById(R.id.profile_btn_talk).performClick();
    assertTrue(AppHost.follow(5000) instanceof ConversationActivity);

    info.findViewById(R.id.profile_btn_del).performClick();
    AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
    ((CheckBox) del.findViewById(R.id.dialog_del_ck_block)).setChecked(true);
    // With dialog_del_ck_block ticked, deleting also blocks; the stub is checked for that once bob
    // has left the roster.
    del.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.waitUntil(() -> !AppHost.roster(main).toString().contains("bob@syvilor.cn"), 60000);
    assertTrue(AppHost.stubs().mccp.isBlocked("alice@syvilor.cn", "bob@syvilor.cn"));
  }
}
