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
    String contactId;

    /**
     * Returns true only when a conversation was started. contactId is set whenever the imto prefix
     * is found, even if no buddy matches.
     */
    private boolean openExistingConversation() {
        boolean flag = false;
        Intent intent = getIntent();
        if (intent == null) {
            flag = false;
        } else {
            String s = intent.getDataString();
            if (s != null) {
                int i = s.indexOf("imto://msn/");
                if (i >= 0) {
                    contactId = s.substring(i + 11).replaceFirst("%40", "@");
                    // The first buddy in any group whose id matches wins. The conversation is
                    // opened by that buddy's email, not by the id.
                    Iterator iterator = CoreControler.groupMap.values().iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        ContactRegistry contactRegistry = (ContactRegistry) iterator.next();
                        Iterator iterator1 = contactRegistry.contacts.values().iterator();
                        while (iterator1.hasNext()) {
                            Buddy buddy = (Buddy) iterator1.next();
                            if (contactId.equals(buddy.getId())) {
                                Intent intent1 = new Intent(getApplicationContext(), ConversationActivity.class);
                                intent1.putExtra("CURR_CONTACTCID", buddy.getEmail());
                                // Brings a running conversation forward instead of stacking a new one.
                                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent1);
                                return true;
                            }
                        }
                    } while (true);
                }
            }
        }
        return flag;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a controller instance the app restarts at the splash screen, and the link is not
        // passed along.
        if (CoreControler.instance == null) {
            Intent intent = new Intent();
            intent.setClass(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Not logged in: sets launchedMain and sends the user to MainActivity instead.
        if (!CoreControler.loggedIn) {
            CoreControler.launchedMain = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        if (!openExistingConversation()) {
            // With no imto link in the data, contactId stays null: no dialog, the activity closes.
            if (contactId != null) {
                TitleDialogBuilder titledialogbuilder = new TitleDialogBuilder(this);
                titledialogbuilder.setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about).setMessage(R.string.add_roster_from_android).setPositiveButton(R.string.dialog_str_add, new ImUrlAddClickListener(this)).setNegativeButton(R.string.dialog_str_refuse, new ImUrlRefuseClickListener(this)).create().show();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
