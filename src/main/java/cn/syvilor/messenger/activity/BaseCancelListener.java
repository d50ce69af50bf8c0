/*
 * Runs when a dialog is cancelled, for example by the back key: it builds a StringList whose only
 * set field is title, holding LoginActivity.className, and posts it to CoreControler.instance as
 * event 12.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;

final class BaseCancelListener implements DialogInterface.OnCancelListener {
    final BaseActivity activity;

    BaseCancelListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        StringList stringList = new StringList();
        stringList.title = LoginActivity.className;
        CoreControler.instance.postEvent(12, stringList);
    }
}
