/*
 * Moves the add-contact timeout back onto the thread that owns this handler's looper, where
 * handleMessage runs; messages with any other what code are ignored.
 */
package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Receives what=1 from AddRosterRefreshTask when the 20 second add timeout runs out, and puts the
 * screen back to idle on the UI thread.
 */
final class AddRosterHandler extends Handler {
    /**
     * Keeps a strong reference to the screen for as long as this handler lives.
     */
    final AddRosterActivity activity;

    AddRosterHandler(AddRosterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            // A non-null argument brings the add button back and hides the overlay.
            activity.onRestoreState(message);
        }
    }
}
