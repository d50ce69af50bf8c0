package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: contact info shows bob; block and unblock reach the stand-in; history and talk open; delete removes him. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

  @Test
  public void infoBlockDeleteHistory() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    ExpandableListView view = (ExpandableListView) AppHost.tab(main).findViewById(R.id.main_contact_explist);
    view.getExpandableListAdapter().getChildView(0, 0, true, null, view).findViewById(R.id.friend_info).performClick();
    ContactInfoActivity info = (ContactInfoActivity) AppHost.follow(5000);
    assertEquals("Email: bob@syvilor.cn", ((TextView) info.findViewById(R.id.profile_tv_email)).getText().toString());
    System.out.println("JB info name " + ((TextView) info.findViewById(R.id.profile_tv_name)).getText());

    info.findViewById(R.id.profile_btn_block).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.waitUntil(() -> AppHost.stubs().mccp.isBlocked("alice@syvilor.cn", "bob@syvilor.cn") && info.contact.isVip(), 60000);
    info.findViewById(R.id.profile_btn_block).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.waitUntil(() -> !AppHost.stubs().mccp.isBlocked("alice@syvilor.cn", "bob@syvilor.cn") && !info.contact.isVip(), 60000);

    info.findViewById(R.id.profile_btn_history).performClick();
    assertTrue(AppHost.follow(5000) instanceof HistoryActivity);
    info.findViewById(R.id.profile_btn_talk).performClick();
    assertTrue(AppHost.follow(5000) instanceof ConversationActivity);

    info.findViewById(R.id.profile_btn_del).performClick();
    AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
    ((android.widget.CheckBox) del.findViewById(R.id.dialog_del_ck_block)).setChecked(true);
    del.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.waitUntil(() -> AppHost.roster(main).size() == 1 && AppHost.stubs().mccp.isBlocked("alice@syvilor.cn", "bob@syvilor.cn"), 60000);
  }
}
