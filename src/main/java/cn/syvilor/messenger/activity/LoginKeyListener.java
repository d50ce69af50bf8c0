package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class LoginKeyListener implements android.content.DialogInterface.OnKeyListener {

    final LoginActivity activity;

    LoginKeyListener(LoginActivity loginactivity) {
        super();
        activity = loginactivity;
    }

    @Override
    public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent keyevent) {
        // Returning true consumes the search key so it never reaches the dialog. All other keys
        // pass through.
        return i == KeyEvent.KEYCODE_SEARCH;
    }
}
