/*
 * Dialog key filter that swallows the search key so it never reaches the dialog; every other key
 * returns false and goes on to the dialog's normal handling.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BaseBackKeyListener implements DialogInterface.OnKeyListener {
    final BaseActivity activity;

    BaseBackKeyListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // consume the search key
        return keyCode == 84;
    }
}
