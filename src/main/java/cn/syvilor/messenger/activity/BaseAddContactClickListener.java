/*
 * Dialog button handler for one contact id: a click posts event 6 to the shared CoreControler
 * instance with the id and the marker "beadded", then dismisses the dialog, whichever button index
 * was pressed.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

final class BaseAddContactClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    private final String contactId;

    BaseAddContactClickListener(BaseActivity activity, String contactId) {
        this.activity = activity;
        this.contactId = contactId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreControler.instance.postEvent(6, new Object[]{contactId, "beadded"});
        dialogInterface.dismiss();
    }
}
