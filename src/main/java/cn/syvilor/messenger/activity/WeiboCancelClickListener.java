/*
 * Dialog button handler for WeiboAssistActivity that only dismisses the dialog; the activity
 * reference is kept but not used.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class WeiboCancelClickListener implements DialogInterface.OnClickListener {
    final WeiboAssistActivity activity;

    WeiboCancelClickListener(WeiboAssistActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
