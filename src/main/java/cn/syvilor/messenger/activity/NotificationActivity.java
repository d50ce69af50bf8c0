/*
 * Shows the members of one contact group as a list of notifications, using the shared history
 * layout. The group is picked by the "SYSTEM_MSG" index from the launching intent. onCreate looks
 * that index up in a fresh list of CoreControler.contactMap values, so it only reaches the
 * intended group while the map keeps the iteration order SessionListActivity used to choose it.
 * Tapping an entry passes its tag to WebInfoActivity.pendingUrl, drops the entry and switches the
 * main screen to tab 2. A long press or the delete button opens a confirmation dialog, and the
 * dialog's listener does the removal.
 */
package cn.syvilor.messenger.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Raw list of ChatLine items taken from the group's members. Item clicks index straight into
     * it, so its order must match what the adapter shows.
     */
    ArrayList notifications;

    private ListView listView;

    private NotificationListAdapter adapter;
    private TextView titleView;

    private int msgIndex;

    private Dialog deleteDialog;
    public static String pageName = "cn.syvilor.messenger.activity.NotificationActivity";

    /**
     * all is true only when called from the delete button, which passes index 0. A long press
     * passes false with the tapped list position.
     */
    private void showDeleteDialog(int index, boolean all) {
        deleteDialog = new TitleDialogBuilder(this)
                .setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about)
                .setMessage(
                        all ? getString(R.string.deleteAllSysMsgConfirm)
                                : getString(R.string.deleteSysMsgConfirm))
                .setPositiveButton(R.string.dialog_str_ensure,
                        new NotificationClearListener(this, all, index))
                .setNegativeButton(R.string.cancel, null).create();
        deleteDialog.setOnKeyListener(new NotificationKeyListener(this));
        deleteDialog.show();
    }

    @Override
    public final void onRestoreState(Object data) {
        super.onRestoreState(data);
        // Refreshes the list after the base class restores its state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final String getActivityName() {
        return pageName;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.history_btn_back:
                super.goBack();
                break;
            case R.id.history_btn_del:
                showDeleteDialog(0, true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityMode = 2;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        titleView = (TextView) findViewById(R.id.history_title);
        titleView.setText(R.string.notification_title);

        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing, which selects the first group in the map's
        // current order.
        msgIndex = intent.getIntExtra("SYSTEM_MSG", 0);
        ArrayList buddies = new ArrayList(CoreControler.contactMap.values());
        ContactGroup item = (ContactGroup) buddies.get(msgIndex);
        notifications = item.getMembers();
        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        adapter = new NotificationListAdapter(this);
        listView.setAdapter(adapter);

        ((ImageButton) findViewById(R.id.history_btn_back)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.history_btn_del)).setOnClickListener(this);

        findViewById(R.id.history_layout_number).setVisibility(View.GONE);
        findViewById(R.id.history_left).setVisibility(View.GONE);
        findViewById(R.id.history_right).setVisibility(View.GONE);
        // Un-hides the group stored under key "0". It then posts message 1 to the main screen's
        // handler, the same message SessionListActivity.onSessionRemoved sends.
        ContactGroup group = (ContactGroup) CoreControler.contactMap.get("0");
        if (group != null) group.setHidden(false);
        if (CoreControler.mainActivity != null) ((MainActivity) CoreControler.mainActivity).handler.sendEmptyMessage(1);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int index, long id) {
        // The ListView position is used directly as an index into notifications, which relies on
        // the adapter listing entries in the same order.
        ChatLine message = (ChatLine) notifications.get(index);
        // The entry's tag is handed to WebInfoActivity before the entry is removed. The main
        // screen then selects tab 2, the same hand-off SessionListActivity.onRequestTokenReceived
        // uses.
        WebInfoActivity.pendingUrl = message.getTag();
        notifications.remove(index);
        super.goBack();
        if (CoreControler.mainActivity != null) ((MainActivity) CoreControler.mainActivity).selectTab(2);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int index, long id) {
        showDeleteDialog(index, false);
        // Returning true consumes the long press so it is not also handled as a click.
        return true;
    }
}
