package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements android.content.DialogInterface.OnClickListener {

    final ErrorActivity activity;

    ErrorDialogClickListener(ErrorActivity erroractivity) {
        super();
        activity = erroractivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // The dialog is dismissed first, then ErrorActivity itself finishes.
        dialoginterface.dismiss();
        activity.finish();
    }
}
