package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

/**
 * Logout confirm: sends RLO (event 16), resets the session state, closes the detail pages and
 * shows the login tab.
 */
final class LogoutClickListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;

    LogoutClickListener(ContactListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CoreControler.instance.postEvent(16, new Object[0]);
        CoreControler.instance.resetState();
        dialog.dismiss();
        CoreControler.clearStaleActivities();
    }
}
