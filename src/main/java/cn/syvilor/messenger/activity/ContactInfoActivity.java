/*
 * Contact profile screen. onCreate resolves a Buddy from the intent's contact id and optional
 * group id, fills the profile views, prebuilds the block and unblock prompts, and sets which
 * buttons are enabled. The button state depends on the contact's isVip() flag and on whether the
 * contact is the signed-in account. onClick routes each button: talk opens a chat, history starts
 * HistoryActivity with the same two extras, and block and delete go through confirmation dialogs
 * whose confirm listeners receive this activity. onRestoreState re-applies the isVip() button
 * state, and onReady2 switches the screen to night colours.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.view.TitleDialogBuilder;

public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fully qualified name returned by getActivityName.
     */
    public static String className = "cn.syvilor.messenger.activity.ContactInfoActivity";
    private Button talkButton;
    private Button historyButton;
    private Button blockButton;
    /**
     * The profile's contact; null when the lookup in onCreate finds nothing, which onCreate checks
     * before filling the views.
     */
    Buddy contact;
    /**
     * Both prompts are built once in onCreate from the display name, so a later name change is not
     * reflected; the block dialog picks one by isVip().
     */
    private String cancelBlockMessage;
    private String blockMessage;
    private String contactId;
    
    @Override
	public final void onReady2() {
    	// Base night handling runs first, then this screen's views get the night drawables and
    	// white text (-1 is opaque white as an ARGB int).
    	super.onReady2();
        findViewById(R.id.profile_bg_email).setBackgroundResource(R.drawable.email_bk_night);
        findViewById(R.id.profile_bg_profile).setBackgroundResource(R.drawable.profile_bk_night);
        ((TextView)findViewById(R.id.profile_tv_email)).setTextColor(-1);
        ((TextView)findViewById(R.id.profile_tv_profile)).setTextColor(-1);
        findViewById(R.id.profile_btn_talk).setBackgroundResource(R.drawable.btn1_style_night);
        findViewById(R.id.profile_btn_history).setBackgroundResource(R.drawable.btn1_style_night);
        findViewById(R.id.profile_btn_block).setBackgroundResource(R.drawable.btn1_style_night);
        findViewById(R.id.profile_btn_del).setBackgroundResource(R.drawable.btn1_style_night);
        ((TextView)findViewById(R.id.profile_btn_talk)).setTextColor(-1);
        ((TextView)findViewById(R.id.profile_btn_history)).setTextColor(-1);
        ((TextView)findViewById(R.id.profile_btn_block)).setTextColor(-1);
        ((TextView)findViewById(R.id.profile_btn_del)).setTextColor(-1);
        // These three views are changed only when the layout contains them, so a layout without
        // them does not fail here.
        if(findViewById(R.id.detail_bg) != null)
        	findViewById(R.id.detail_bg).setBackgroundColor(0xFF3A3A3A);
        if(findViewById(R.id.title_bar) != null)
        	findViewById(R.id.title_bar).setBackgroundColor(0xFF000000);
        if(findViewById(R.id.nightCover_detail) != null)
        	findViewById(R.id.nightCover_detail).setVisibility(View.VISIBLE);    	
	}

	@Override
    public final void onNotReady() {
		
    }

	@Override
	public final void onRestoreState(Object savedInstance) {
		// Mirrors the isVip() branch of onCreate: while it is true the button offers to remove the
		// block and talking is disabled.
		if (contact.isVip()) {
            blockButton.setText(R.string.remove_block);
            talkButton.setEnabled(false);
        } else {
            blockButton.setText(R.string.block);
            talkButton.setEnabled(true);
        }
	}

	@Override
	public final String getActivityName() {
		return className;
	}
	
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.profile_btn_talk:
        	// Chatting with the signed-in account itself is refused with a toast rather than
        	// opening a chat.
        	if(CoreControler.account.getId().equals(contact.getId())) {
        		Toast.makeText(this, getString(R.string.operationremind), Toast.LENGTH_SHORT).show();
        	} else {
	            // The chat is prepared before startChat and startConversation run; the second
	            // argument is true only when the contact's state is 0.
	            ChatController.ensureChatLoaded(contact, contact.getState() == 0);
	            CoreControler.startChat(ContactInfoActivity.this);
	            this.startConversation(contact);
        	}
            break;
        case R.id.profile_btn_history:
            Intent viewIntent = new Intent(this, HistoryActivity.class);
            try {
            	// The first group id lets HistoryActivity read the contact from that group's
            	// registry; if getGroups() is null or empty, the exception is logged, the extra is
            	// left out and HistoryActivity falls back to ChatController.lookupContact.
            	viewIntent.putExtra("CURR_CONTACTGID", contact.getGroups()[0]);
            } catch (Exception ex) {
             	DebugLog.logException(ex);
            }
            // Sent under CURR_CONTACTCID, the same key this screen's onCreate reads, so
            // HistoryActivity resolves the contact the same way.
            viewIntent.putExtra("CURR_CONTACTCID", contact.getEmail());
            this.finishing = true;
            startActivity(viewIntent);
            break;
        case R.id.profile_btn_block:
        	if(contactId != null && contactId.equals(contact.getId())) {
        		Toast.makeText(this, R.string.block_myself, Toast.LENGTH_SHORT).show();
        		break;
        	}
            // The prompt depends on the current state: an unblock message when isVip() is true, a
            // block message otherwise. ContactBlockConfirmListener runs only on confirm.
            new TitleDialogBuilder(this)
                    .setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about)
                    .setMessage(contact.isVip() ? cancelBlockMessage : blockMessage)
                    .setPositiveButton(R.string.dialog_str_ensure, new ContactBlockConfirmListener(this))
                    .setNegativeButton(R.string.alert_dialog_cancel, null)
                    .create().show();
            break;
        case R.id.profile_btn_del: {
            // The inflated layout's checkbox is handed to ContactDeleteConfirmListener, so its
            // state is read when the user confirms, not now.
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_del_contact, null);
            final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.dialog_del_ck_block);
            (new TitleDialogBuilder(this))
                    .setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about)
                    .setMessage(new StringBuilder().append(getString(R.string.this_contact))
                        .append(contact.getDisplayName()).append(getString(R.string.del_prompt)).toString())
                    .setView(layout)
                    .setPositiveButton(R.string.dialog_str_ensure, new ContactDeleteConfirmListener(this, checkBox))
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
            break;
        }
        case R.id.profile_btn_back:
            super.goBack();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so the value is already in place when the base class's
    	// onCreate runs.
    	activityMode = 2;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details);

        Intent viewIntent = getIntent();
        // CURR_CONTACTCID is always read; CURR_CONTACTGID is optional and decides how the contact
        // is found below.
        String contactId = viewIntent.getStringExtra("CURR_CONTACTCID");
        String groupId = null;
        try {
        	groupId = viewIntent.getStringExtra("CURR_CONTACTGID");
        } catch (Exception ex) {
        	DebugLog.logException(ex);
        }
        // With a group id, the contact comes from that group's ContactRegistry keyed by the
        // contact id, which expects the group id to be a key of CoreControler.groupMap; without
        // one, ChatController.lookupContact resolves it.
        if (groupId != null) {
            contact = (Buddy) ((ContactRegistry) CoreControler.groupMap.get(groupId)).contacts.get(contactId);
        } else {
            contact = ChatController.lookupContact(contactId);
        }

        this.talkButton = (Button) findViewById(R.id.profile_btn_talk);
        this.talkButton.setOnClickListener(this);
        this.historyButton = (Button) findViewById(R.id.profile_btn_history);
        this.historyButton.setOnClickListener(this);
        this.blockButton = (Button) findViewById(R.id.profile_btn_block);
        this.blockButton.setOnClickListener(this);
        // contactInfo is the delete button; the reference is kept so it can be enabled again when
        // no contact is found.
        Button contactInfo = (Button) findViewById(R.id.profile_btn_del);
        contactInfo.setOnClickListener(this);

        ((ImageButton)findViewById(R.id.profile_btn_back)).setOnClickListener(this);
        
        // The status icon, prompts and button states all need a resolved contact.
        if (contact != null) {
        ((ImageView)(findViewById(R.id.profile_iv_status))).setImageResource(contact.getStateIcon());

        cancelBlockMessage = new StringBuilder()
                .append(getString(R.string.cancel_block_prompt1))
                .append(contact.getDisplayName())
                .append(getString(R.string.cancel_block_prompt2))
                .toString();

        blockMessage = new StringBuilder()
                .append(getString(R.string.are_you_sure_block))
                .append(contact.getDisplayName())
                .append(getString(R.string.block_prompt))
                .toString();

        // There are three cases: a VIP contact gets the remove_block label and no talk; the
        // signed-in account itself gets talk, block and history disabled; any other contact gets
        // the block label and talk enabled.
        if (contact.isVip()) {
            blockButton.setText(R.string.remove_block);
            talkButton.setEnabled(false);
        } else {
            if(CoreControler.account.getId().equals(contact.getId())) {
            	talkButton.setEnabled(false);
            	this.blockButton.setEnabled(false);
            	historyButton.setEnabled(false);
            } else {
            	blockButton.setText(R.string.block);
            	talkButton.setEnabled(true);
            }
        }
        }

        // Profile fields are filled in a second null check, after the button setup above.
        if (contact != null) {
            // email holds the display name, which the name field shows after
            // StringUtils.formatText.
            String email = contact.getDisplayName();
            ImageView avatarIcon = (ImageView) findViewById(R.id.details_icon);
            ImageView detailsIcon = (ImageView) findViewById(R.id.details_icon_image);
            
            int status = contact.getState();
            avatarIcon.setImageResource(contact.getStateIconLarge());
            // The regular avatar is used when the state is not 0 and the big avatar when it is 0;
            // for example, state 0 with only getAvatarBitmap() set leaves the layout's default
            // image.
            if (contact.getAvatarBitmap() != null && status != 0) {
                detailsIcon.setImageBitmap(contact.getAvatarBitmap());
            } else if (contact.getBigAvatar() != null && status == 0) {
                detailsIcon.setImageBitmap(contact.getBigAvatar());
            }
            ((TextView) findViewById(R.id.profile_tv_title))
            	.setText(new StringBuilder().append(contact.getDisplayName()).append(getString(R.string.detail_str_title)).toString());
            ((TextView) findViewById(R.id.profile_tv_name))
            	.setText(StringUtils.formatText(this, email));
            ((TextView) findViewById(R.id.profile_tv_status))
            	.setText(contact.getStateText());
            ((TextView) findViewById(R.id.profile_tv_email))
            	.setText(new StringBuilder().append(getString(R.string.detail_str_mail)).append(" ").append(contact.getId()).toString());
            // A null status text becomes an empty string, since StringBuilder.append would
            // otherwise add the word null after the label.
            String statusText = contact.getStatusText();
            ((TextView) findViewById(R.id.profile_tv_profile))
            	.setText(StringUtils.formatText(this, new StringBuilder().append(getString(R.string.detail_str_profile)).append(" ").append(statusText == null ? "" : statusText).toString()));
        } else {
        	// No contact was resolved, so every action button is set enabled.
        	contactInfo.setEnabled(true);
        	this.blockButton.setEnabled(true);
        	historyButton.setEnabled(true);
        	talkButton.setEnabled(true);
        }
    }
}
