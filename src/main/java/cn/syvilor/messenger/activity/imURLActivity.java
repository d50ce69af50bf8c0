package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.Iterator;

public class imURLActivity extends Activity {
    /**
     * Set by openExistingConversation whenever the link is found, matched or not, and read by
     * ImUrlAddClickListener.
     */
    String contactId;

    private boolean openExistingConversation() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        } else {
            String data = intent.getDataString();
            if (data != null) {
                int start = data.indexOf("imto://msn/");
                if (start >= 0) {
                    contactId = data.substring(start + 11).replaceFirst("%40", "@");
                    // Walks every group's contacts for a buddy whose id equals contactId; the
                    // first match ends the search.
                    Iterator iterator = CoreControler.groupMap.values().iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        ContactRegistry contactRegistry = (ContactRegistry) iterator.next();
                        Iterator members = contactRegistry.contacts.values().iterator();
                        while (members.hasNext()) {
                            Buddy buddy = (Buddy) members.next();
                            if (contactId.equals(buddy.getId())) {
                                Intent chatIntent = new Intent(getApplicationContext(), ConversationActivity.class);
                                // The conversation is keyed by the buddy's email, not by the id
                                // that matched.
                                chatIntent.putExtra("CURR_CONTACTCID", buddy.getEmail());
                                // Brings a running conversation forward instead of stacking a new one.
                                chatIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(chatIntent);
                                return true;
                            }
                        }
                    } while (true);
                }
            }
        }
        // Reached with no intent data, no link, or no matching buddy; only the last leaves
        // contactId set.
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (CoreControler.instance == null) {
            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        if (!CoreControler.loggedIn) {
            CoreControler.launchedMain = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        if (!openExistingConversation()) {
            // With no imto link in the data, contactId stays null: no dialog, the activity closes.
            if (contactId != null) {
                TitleDialogBuilder builder = new TitleDialogBuilder(this);
                builder.setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about).setMessage(R.string.add_roster_from_android).setPositiveButton(R.string.dialog_str_add, new ImUrlAddClickListener(this)).setNegativeButton(R.string.dialog_str_refuse, new ImUrlRefuseClickListener(this)).create().show();
            } else {
                finish();
            }
        } else {
            // A conversation was started, so this activity only closes.
            finish();
        }
    }
}
