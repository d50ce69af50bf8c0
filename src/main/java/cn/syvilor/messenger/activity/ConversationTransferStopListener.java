/*
 * Click handler that ends a file transfer shown in a conversation. The action chosen at
 * construction decides the new level of the chat line at position and how the transfer is closed.
 * Actions 0, 2 and 3 go through the static finishTransfer, while action 1 sends command 31 to the
 * core controller itself. After any branch, the list redraw (handler message 10) and the button
 * re-enable always run, so the composer is unlocked even for an unknown action.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;

final class ConversationTransferStopListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    /**
     * Picks the branch in onClick; a value outside 0 to 3 changes no line and only triggers the
     * refresh.
     */
    private final int action;

    /**
     * Index into activity.messages; the cast to ChatLine needs that slot to hold one.
     */
    private final int position;

    ConversationTransferStopListener(ConversationActivity activity, int action, int position) {
        this.activity = activity;
        this.action = action;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Actions 0 and 2 set level 63 and call finishTransfer. Action 3 sets 73 and calls
        // finishTransfer.
        if (action == 0) {
            ((ChatLine) activity.messages.get(position)).setLevel(63);
            ConversationActivity.finishTransfer();
        } else if (action == 1) {
            ((ChatLine) activity.messages.get(position)).setLevel(73);
            // Action 1 sets level 73, sends command 31 with false, and clears currentFileTransfer
            // without calling finishTransfer.
            CoreControler.instance.sendCommand(31, new Object[]{Boolean.valueOf(false), Integer.valueOf(0)});
            // The static field is cleared only after the command has been handed to the
            // controller.
            CoreControler.currentFileTransfer = null;
        } else if (action == 2) {
            ((ChatLine) activity.messages.get(position)).setLevel(63);
            ConversationActivity.finishTransfer();
        } else if (action == 3) {
            ((ChatLine) activity.messages.get(position)).setLevel(73);
            ConversationActivity.finishTransfer();
        }
        // For every action, including unknown ones, the list is refreshed and both buttons are
        // re-enabled.
        activity.handler.sendEmptyMessage(10);
        activity.sendButton.setEnabled(true);
        activity.attachButton.setEnabled(true);
    }
}
