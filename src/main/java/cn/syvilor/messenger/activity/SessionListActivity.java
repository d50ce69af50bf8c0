/*
 * Lists open sessions built from a snapshot of CoreControler.contactMap values and routes each tap
 * by entry type. Sort order 1 opens NotificationActivity, a PersonalContact opens the weibo
 * assistant or first fetches a token, and any other group starts a conversation with its buddy.
 * The adapter is rebuilt from the map in onResume and onRestoreState so changes made elsewhere
 * appear. As a StatusListener it receives the token task's callbacks, which close the progress
 * dialog onItemClick opened. Long presses and the menu open confirmation dialogs whose listeners
 * close one session, the system entry or all sessions.
 */
package cn.syvilor.messenger.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StatusListener;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.Credential;
import cn.syvilor.messenger.model.PersonalContact;
import cn.syvilor.messenger.support.Crypto;
import cn.syvilor.messenger.view.TitleDialogBuilder;
import cn.syvilor.messenger.weibo2.WeiboTask;

import java.util.ArrayList;

public class SessionListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, StatusListener {

    public static String className = "cn.syvilor.messenger.activity.SessionListActivity";

    public SessionListAdapter sessionAdapter;

    private android.widget.ListView listView;

    private ProgressDialog progressDialog;

    Bitmap sysMsgIcon = null;

    @Override
    public final void onReady2() {
        super.onReady2();

        // Switches the list, its top area and top bar to black backgrounds with a one-pixel black
        // divider; onNotReady restores the light look.
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(1);

        findViewById(R.id.sessiontop).setBackgroundColor(Color.BLACK);
        findViewById(R.id.session_list).setBackgroundColor(Color.BLACK);
        findViewById(R.id.session_topbar).setBackgroundColor(Color.BLACK);
    }

    @Override
    public final void onRestoreState(Object data) {
        // A new adapter over a fresh snapshot of the map values, so list positions follow the
        // map's current iteration order.
        sessionAdapter = new SessionListAdapter(this, new ArrayList(
                CoreControler.contactMap.values()));

        listView.setAdapter(sessionAdapter);
        if (sessionAdapter != null) {
            sessionAdapter.notifyDataSetChanged();
        }
        // With no sessions, the main screen switches to tab 1.
        if (sessionAdapter.getCount() <= 0) {
            MainActivity tabActivity = (MainActivity) CoreControler.mainActivity;
            tabActivity.selectTab(1);

        }
        super.onRestoreState(data);
    }

    @Override
    public final void onNotReady() {
        super.onNotReady();
        // Fixed ARGB divider colour and white backgrounds, with the title drawable on the top bar.
        listView.setDivider(new ColorDrawable(-5185306));
        listView.setDividerHeight(1);

        findViewById(R.id.sessiontop).setBackgroundColor(Color.WHITE);
        findViewById(R.id.session_list).setBackgroundColor(Color.WHITE);
        findViewById(R.id.session_topbar).setBackgroundResource(R.drawable.login_title);
    }

    @Override
    public final void onRequestTokenReceived() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // Builds the authorize page address from the client's current request token, then shows it
        // through tab 2 of the parent.
        WebInfoActivity.pendingUrl = "http://api.t.sina.com.cn/oauth/authorize?display=wap2.0&oauth_token="
                + CoreControler.instance.weiboClient.getOAuth().getToken() + "&from=MSN For Android";
        MainActivity tabActivity = (MainActivity) getParent();
        tabActivity.selectTab(2);
    }

    @Override
    public final String getActivityName() {
        return className;
    }

    @Override
    public final void showNotify(String text) {
        // progressDialog is created in onCreate, so it exists here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onWarning(String msg) {
    }

    @Override
    public final void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityMode = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session);

        listView = (android.widget.ListView) findViewById(R.id.session_list);
        // Created once and reused for every token request; the StatusListener callbacks dismiss
        // it.
        progressDialog = new ProgressDialog(this);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * Tells the main screen through message 1 to update the unread badge after a session is closed.
     */
    static void onSessionRemoved() {
        if (CoreControler.mainActivity != null) {
            ((MainActivity) CoreControler.mainActivity).handler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close-all entry appears only when the contact map is not empty, while help is always
        // added. Item ids 1 and 2 match onOptionsItemSelected.
        if (CoreControler.contactMap.size() != 0) {
            menu.add(0, 2, 0, R.string.close_all_session).setIcon(R.drawable.close_all);
        }
        menu.add(0, 1, 0, R.string.help).setIcon(R.drawable.login_menu_help);
        return true;
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume so sessions opened or closed elsewhere show up.
        sessionAdapter = new SessionListAdapter(this, new ArrayList(
                CoreControler.contactMap.values()));
        listView.setAdapter(sessionAdapter);
        sessionAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int index, long id) {
        // The item comes from the adapter, so index matches the snapshot order that
        // NotificationActivity also uses.
        ContactGroup cg = (ContactGroup) av.getItemAtPosition(index);

        if (cg.getSortOrder() == 1) {

            Intent intent = new Intent(this, NotificationActivity.class);
            // The position is passed rather than the group. NotificationActivity looks it up again
            // in a new snapshot of contactMap values, so the map must keep its order in between.
            intent.putExtra("SYSTEM_MSG", index);
            finishing = true;
            startActivity(intent);
        } else if (cg instanceof PersonalContact) {
            SharedPreferences pref = SessionListActivity.this.getSharedPreferences("sinaweibo",
                    MODE_PRIVATE);

            // Token and secret are stored encrypted under keys built from the account name plus a
            // suffix; missing keys give null.
            String accessToken = pref.getString(CoreControler.account.getAccountName() + "AccessToken", null);
            String accessSecret = pref.getString(CoreControler.account.getAccountName() + "AccessSecret", null);

            String token = null;
            String secret = null;
            // If decryption throws, the exception is only printed and token or secret stays null.
            // No new credential is set then, and any earlier one remains.
            try {
                token = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", accessToken);
                secret = Crypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", accessSecret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (token != null && secret != null) {

                Credential credential = new Credential(token, secret);
                CoreControler.account.setWeiboCredential(credential);
            }

            // Without a credential, the progress dialog is shown and WeiboTask starts with
            // argument 0, reporting back to this listener. With a credential, the assistant page
            // opens directly.
            if (CoreControler.account.getWeiboCredential() == null) {

                progressDialog.setMessage(getString(R.string.weibo_process));
                progressDialog.show();
                new WeiboTask(this, this).execute(0);
            } else {
                Intent intent = new Intent(SessionListActivity.this, WeiboAssistActivity.class);

                startActivity(intent);
            }

        } else {

            // The group name is used as the contact key. When no buddy matches, a new Buddy is
            // built with the group name as both name and email so the conversation can still
            // start.
            Buddy contact = ChatController.findContact(cg.getGroupName());
            if (contact == null) {
                contact = new Buddy();
                contact.setName(cg.getGroupName());
                contact.setEmail(cg.getGroupName());
                // The row's new-message marker is hidden and the group un-hidden only when a row
                // view was passed in.
                if (v != null) {
                    SessionViewHolder vh = (SessionViewHolder) v.getTag();
                    vh.newMark.setVisibility(View.GONE);
                    cg.setHidden(false);
                }
                // Contacts flagged isVip get the block toast instead of a chat. Otherwise the
                // group becomes the current contact before the conversation starts.
                if (contact.isVip()) {
                    Toast.makeText(this, R.string.blockcontact, Toast.LENGTH_SHORT).show();
                } else {
                    CoreControler.currentContact = cg;
                    startConversation(contact);
                }
            } else {
                String groupName = cg.getGroupName();
                // For a known buddy, a call id is requested with its current status before the
                // conversation opens.
                CoreControler.chatController.requestCallId(groupName, contact.getStatus());
                if (v != null) {
                    SessionViewHolder vh = (SessionViewHolder) v.getTag();
                    vh.newMark.setVisibility(View.GONE);
                    cg.setHidden(false);
                }

                if (contact.isVip()) {
                    Toast.makeText(this, R.string.blockcontact, Toast.LENGTH_SHORT).show();
                } else {
                    CoreControler.currentContact = cg;
                    startConversation(contact);
                }

            }

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int index, long id) {

        final ContactGroup cg = (ContactGroup) av.getItemAtPosition(index);
        boolean tag = false;
        // Personal contact entries return false, so the long press is not consumed and no dialog
        // opens. All other entries return true.
        if (cg instanceof PersonalContact) {
            tag = false;
        } else {
            tag = true;
            if (cg.getSortOrder() == 1) {
                Dialog dialog= new TitleDialogBuilder(this)
                        .setTitleWithIcon(getString(R.string.dialog_title_prompt),
                                R.drawable.pop_icon_about)
                        .setMessage(R.string.close_sys_info)
                        .setPositiveButton(R.string.dialog_str_ensure,
                                new SessionClearListener(this))
                        .setNegativeButton(R.string.cancel, null).create();

                dialog.show();

            } else {
                // Snapshot taken at long-press time and handed to the delete listener along with
                // the chosen group.
                final ArrayList contacts = new ArrayList(CoreControler.contactMap.values());
                Dialog dialog =  new TitleDialogBuilder(this)
                        .setTitleWithIcon(getString(R.string.close_session),
                                R.drawable.pop_icon_about)
                        .setMessage(R.string.are_you_sure_close)
                        .setPositiveButton(R.string.dialog_str_ensure,
                                new SessionDeleteListener(this, cg, contacts))
                        .setNegativeButton(R.string.cancel, null).create();

                dialog.show();

            }
        }
        return tag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:

                Dialog dialog =  new TitleDialogBuilder(this).setTitleWithIcon(
                        getString(R.string.help), R.drawable.dialog_title_is).setMessage(
                        R.string.session_help_details)
                        .setPositiveButton(R.string.dialog_str_ensure, null).create();
                dialog.show();
                break;
            case 2:

                // Same snapshot approach for closing all sessions: the listener gets the list as
                // it was when the menu item was chosen.
                final ArrayList contacts = new ArrayList(CoreControler.contactMap.values());
                Dialog dialog2 = new TitleDialogBuilder(this)
                        .setTitleWithIcon(getString(R.string.close_session),
                                R.drawable.pop_icon_about)
                        .setMessage(R.string.are_you_sure_close_all)
                        .setPositiveButton(R.string.dialog_str_ensure,
                                new SessionClearAllListener(this, contacts))
                        .setNegativeButton(R.string.cancel, null).create();

                dialog2.show();
                break;
            default:
        }

        // Returns true for every id, including unknown ones.
        return true;
    }

}
