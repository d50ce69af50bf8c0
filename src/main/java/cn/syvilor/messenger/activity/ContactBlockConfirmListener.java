/*
 * Confirms the block dialog by posting event 7 with the shown contact's email and a flag derived
 * from its VIP state, then closing the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

/**
 * Event 7 (RBC, block) carries the contact's email with 1 when the contact is currently not VIP,
 * or 0 when it is.
 */
final class ContactBlockConfirmListener implements DialogInterface.OnClickListener {
    final ContactInfoActivity activity;

    ContactBlockConfirmListener(ContactInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The order is fixed: the email at index 0, the flag at index 1.
        Object args[] = new Object[2];
        args[0] = activity.contact.getEmail();
        args[1] = Integer.valueOf(!activity.contact.isVip() ? 1 : 0);
        CoreControler.instance.postEvent(7, args);
        dialogInterface.dismiss();
    }
}
