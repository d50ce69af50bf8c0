/*
 * Flips a file message's level on click: level 7 becomes 71 and any other level becomes 51. The
 * current file transfer, if any, gets the same value as its state. It then records the position in
 * memberIndex, triggers a list refresh with what 10 and sends command 31 with true and 0.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;

final class ToggleSendClickListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    private final int position;

    ToggleSendClickListener(ConversationActivity conversationActivity, int position) {
        activity = conversationActivity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        if (((ChatLine) activity.messages.get(position)).getLevel() == 7) {
            ((ChatLine) activity.messages.get(position)).setLevel(71);
            // currentFileTransfer may be null, and then only the message level changes.
            if (CoreControler.currentFileTransfer != null) {
                CoreControler.currentFileTransfer.setState(71);
            }
        } else {
            ((ChatLine) activity.messages.get(position)).setLevel(51);
            // Same null check as the 71 branch, keeping the transfer state equal to the message
            // level.
            if (CoreControler.currentFileTransfer != null) {
                CoreControler.currentFileTransfer.setState(51);
            }
        }
        // memberIndex is set before the what-10 refresh so the redraw can use it.
        ConversationActivity.memberIndex = position;
        activity.handler.sendEmptyMessage(10);
        // Sent after the refresh request, so the redraw is queued before the command is issued.
        CoreControler.instance.sendCommand(31, new Object[]{Boolean.valueOf(true), Integer.valueOf(0)});
    }
}
