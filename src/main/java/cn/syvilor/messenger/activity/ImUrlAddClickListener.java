/*
 * Accept button of the imto prompt: it starts AddRosterActivity with the parsed contact id under
 * the extra contactstoadd, dismisses the dialog and finishes the prompting activity.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class ImUrlAddClickListener implements DialogInterface.OnClickListener {
    final imURLActivity activity;

    ImUrlAddClickListener(imURLActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setClass(activity, AddRosterActivity.class);
        intent.putExtra("contactstoadd", activity.contactId);
        activity.startActivity(intent);
        dialogInterface.dismiss();
        activity.finish();
    }
}
