/*
 * Dialog button handler that only dismisses the dialog, whichever button was pressed; the stored
 * activity is not used by the click.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class BaseDismissClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    BaseDismissClickListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
