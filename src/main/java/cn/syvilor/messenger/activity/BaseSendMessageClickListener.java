/*
 * Dialog button handler that posts event 5 to CoreControler.instance with an Object array of
 * contact type (boxed as Integer), contact name and flag (boxed as Integer), in that order, then
 * dismisses the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

final class BaseSendMessageClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    private final int contactType;
    private final String contactName;
    private final int flag;

    BaseSendMessageClickListener(BaseActivity activity, int contactType, String contactName, int flag) {
        this.activity = activity;
        this.contactType = contactType;
        this.contactName = contactName;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CoreControler.instance.postEvent(5, new Object[]{Integer.valueOf(contactType), contactName, Integer.valueOf(flag)});
        dialogInterface.dismiss();
    }
}
