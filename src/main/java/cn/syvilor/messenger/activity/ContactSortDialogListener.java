/*
 * Applies the sort chosen in the dialog to CoreControler's shared list state and asks the contact
 * list to redraw.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

/**
 * Sort dialog: row 0 lists the contacts by group (sort type 0), row 1 by state in an online and a
 * hidden group (sort type 3).
 */
final class ContactSortDialogListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;

    ContactSortDialogListener(ContactListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any row other than 0 maps to sort type 3.
        CoreControler.sortType = which == 0 ? 0 : 3;
        // Raised before onRestoreState so the flag is already set when the list redraws.
        CoreControler.listDirty = true;
        // Saved expanded positions belong to the old grouping.
        CoreControler.expandedGroups.clear();
        activity.onRestoreState(null);
        dialog.dismiss();
    }
}
