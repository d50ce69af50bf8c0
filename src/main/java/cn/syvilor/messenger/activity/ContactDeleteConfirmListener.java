/*
 * Runs when a contact deletion is confirmed. It reads the checkbox, brings ContactInfoActivity
 * forward and posts the delete request with the block flag. It then removes the chat stored in
 * contactMap under the contact's email. Last, it posts two event 0 messages, titled with the class
 * names of the contact list and the session list, so that both screens redraw.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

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

    ContactDeleteConfirmListener(ContactInfoActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int block = 0;
        boolean blockChecked = checkBox.isChecked();
        CoreControler.openActivity(CoreControler.findActivity(ContactInfoActivity.class));
        // Event 8 (RDC, delete): a checked box sends 1 (also block), and an unchecked box sends 0.
        if (blockChecked) {
            block = 1;
        }
        CoreControler.instance.postEvent(8, new Object[] {
            activity.contact.getEmail(), Integer.valueOf(block)
        });
        String email = activity.contact.getEmail();
        // Finds the group whose name equals the contact's email. index ends as its position in the
        // values list, or -1 when none matches.
        ArrayList chats = new ArrayList(CoreControler.contactMap.values());
        int count = chats.size();
        int index = 0;
        // Example: with three groups where the second is named after the email, the scan stops
        // with index 1 and the entry is removed; with no match, index becomes -1 and contactMap is
        // left alone.
        do {
            if (index >= count) {
                index = -1;
                break;
            }
            // Every value in contactMap is cast to ContactGroup, so every stored value must be
            // one.
            if (email.equals(((ContactGroup) chats.get(index)).getGroupName()))
                break;
            index++;
        } while (true);
        if (activity.contact != null) {
            if (index != -1) {
                // The session is keyed by the contact's email.
                CoreControler.contactMap.remove(email);
            }
            StringList contactsEvent = new StringList();
            // The title picks the screen meant to receive the event, matched against that screen's
            // className.
            contactsEvent.title = ContactListActivity.className;
            // The contact list event carries "U_C". The session list event carries no items.
            contactsEvent.items.add("U_C");
            CoreControler.instance.postEvent(0, contactsEvent);
            StringList sessionsEvent = new StringList();
            sessionsEvent.title = SessionListActivity.className;
            CoreControler.instance.postEvent(0, sessionsEvent);
        }
        dialogInterface.dismiss();
    }
}
