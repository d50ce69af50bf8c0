/*
 * Dialog button handler whose action is fixed at construction: after dismissing the dialog, an
 * actionType of 1 logs out through CoreControler, while any other value asks the socket worker to
 * check the online state.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.NetManager;

final class BaseExitClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    private final int actionType;

    BaseExitClickListener(BaseActivity activity, int actionType) {
        this.activity = activity;
        this.actionType = actionType;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (actionType == 1) {
            CoreControler.logout();
        } else {
            NetManager.socketWorker.checkOnline();
        }
    }
}
