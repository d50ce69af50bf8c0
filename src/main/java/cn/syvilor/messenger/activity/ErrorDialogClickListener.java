/*
 * Dialog button listener that dismisses the dialog and then finishes the error activity, whichever
 * button was pressed.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements android.content.DialogInterface.OnClickListener {

    final ErrorActivity activity;

    ErrorDialogClickListener(ErrorActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
