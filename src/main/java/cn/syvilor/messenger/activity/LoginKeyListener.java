/*
 * Dialog key listener that reports the search key as handled, so it never reaches the dialog.
 * Every other key is let through.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class LoginKeyListener implements android.content.DialogInterface.OnKeyListener {

    final LoginActivity activity;

    LoginKeyListener(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
