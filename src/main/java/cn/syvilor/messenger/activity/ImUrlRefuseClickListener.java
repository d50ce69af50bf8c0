/*
 * Refuse button of the imto prompt: it only finishes the prompting activity, so no contact is
 * added.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class ImUrlRefuseClickListener implements DialogInterface.OnClickListener {
    final imURLActivity activity;

    ImUrlRefuseClickListener(imURLActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
