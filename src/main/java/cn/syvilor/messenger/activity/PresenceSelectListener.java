/*
 * Dialog item handler for the status menu. It maps the chosen row to a presence state, stores it
 * on the account, reports it to the core as object 10, and asks the contact list to redraw its
 * state parts.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

import java.util.Vector;

/**
 * Sets the account's own state from the status dialog. Rows 0 to 3 are free, busy, away and
 * appear offline, the states 1, 2, 4 and 0.
 */
final class PresenceSelectListener implements DialogInterface.OnClickListener {
    /**
     * Indexed by the dialog row, so the dialog must offer exactly these four rows in this order;
     * row 2, for example, gives state 4.
     */
    private static final int[] STATES = { 1, 2, 4, 0 };

    final ContactListActivity activity;

    PresenceSelectListener(ContactListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // setStatus goes through the account's status notification instead of writing the field
        // directly.
        CoreControler.account.setStatus(STATES[which]);
        // RES carries the new state and the client's capability bits, as leaving Settings does; AES redraws it.
        CoreControler.instance.onObjectReceived(10, new Object[] {Integer.valueOf(STATES[which]), Integer.valueOf(CoreControler.clientInfo.getStatus())});
        // "U_STATE" redraws the state text, the state icon and the list.
        Vector<String> vector = new Vector<>();
        vector.add("U_STATE");
        activity.onRestoreState(vector);
        dialog.dismiss();
    }
}
