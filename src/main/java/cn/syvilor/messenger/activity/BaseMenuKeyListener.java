package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Dialog key listener that swallows key code 84, KEYCODE_SEARCH, and lets every other key through.
 */
final class BaseMenuKeyListener implements DialogInterface.OnKeyListener {
    final BaseActivity activity;

    BaseMenuKeyListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // consume the search key
        return keyCode == 84;
    }
}
