package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes only key code 84, KEYCODE_SEARCH. All other keys return false and reach the dialog.
 */
final class BaseHomeKeyListener implements DialogInterface.OnKeyListener {
    final BaseActivity activity;

    BaseHomeKeyListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // consume the search key
        return keyCode == 84;
    }
}
