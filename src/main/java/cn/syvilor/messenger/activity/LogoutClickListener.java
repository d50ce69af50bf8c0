/*
 * Dialog button handler that logs the account out. The gateway info is kept across the core reset,
 * the logout event is posted, and the embedded login screen is then discarded.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ClientInfo;

/**
 * Logout confirm: resets the session state, sends RLO (event 16), closes the detail pages and
 * shows the login tab.
 */
final class LogoutClickListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;

    LogoutClickListener(ContactListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The reset shuts the network manager down, dropping what it still has queued; the logout
        // goes out after it through a fresh manager, to the session server the gateway named.
        ClientInfo gateway = CoreControler.clientInfo;
        CoreControler.instance.resetState();
        CoreControler.clientInfo = gateway;
        CoreControler.instance.postEvent(16, new Object[0]);
        dialog.dismiss();
        // The login tab starts afresh, showing what the stored account allows, as at a start.
        ((MainActivity) CoreControler.mainActivity).getLocalActivityManager().destroyActivity(LoginActivity.className, true);
        CoreControler.clearStaleActivities();
    }
}
