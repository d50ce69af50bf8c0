package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.ContactGroup;

import java.util.ArrayList;

/**
 * Deletes the contact, also blocking it when the box is ticked. It then drops the session and
 * refreshes the contact and session lists.
 */
final class ContactDeleteConfirmListener implements DialogInterface.OnClickListener {
    final ContactInfoActivity activity;
    private final CheckBox checkBox;

    ContactDeleteConfirmListener(ContactInfoActivity contactinfoactivity, CheckBox checkbox) {
        activity = contactinfoactivity;
        checkBox = checkbox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int j = 0;
        boolean flag = checkBox.isChecked();
        CoreControler coreControler = CoreControler.instance;
        BaseActivity baseActivity = CoreControler.findActivity(ContactInfoActivity.class);
        CoreControler coreControler1 = CoreControler.instance;
        CoreControler.openActivity(baseActivity);
        CoreControler coreControler2 = CoreControler.instance;
        // Event 8 (RDC, delete): a checked box sends 1 (also block), and an unchecked box sends 0.
        if (flag) {
            j = 1;
        }
        coreControler2.postEvent(8, new Object[] {
            activity.contact.getEmail(), Integer.valueOf(j)
        });
        ChatController chatcontroller = CoreControler.chatController;
        String s = activity.contact.getEmail();
        // Finds the group whose name equals the contact's email. l ends as its position in the
        // values list, or -1 when none matches.
        ArrayList arraylist = new ArrayList(CoreControler.contactMap.values());
        int k = arraylist.size();
        int l = 0;
        do {
            if (l >= k) {
                l = -1;
                break;
            }
            if (s.equals(((ContactGroup) arraylist.get(l)).getGroupName()))
                break;
            l++;
        } while (true);
        if (activity.contact != null) {
            if (l != -1) {
                // The session is keyed by the contact's email.
                CoreControler.contactMap.remove(s);
            }
            StringList stringlist = new StringList();
            stringlist.title = ContactListActivity.className;
            // The contact list event carries "U_C". The session list event carries no items.
            stringlist.items.add("U_C");
            CoreControler.instance.postEvent(0, stringlist);
            StringList stringlist1 = new StringList();
            stringlist1.title = SessionListActivity.className;
            CoreControler.instance.postEvent(0, stringlist1);
        }
        dialogInterface.dismiss();
    }
}
