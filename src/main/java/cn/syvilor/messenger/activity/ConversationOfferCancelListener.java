/*
 * Click handler that withdraws a file offer shown in a conversation: it retypes the offer's chat
 * line, has the activity's handler redraw the list with message 10, and then frees the composer.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.model.ChatLine;

final class ConversationOfferCancelListener implements View.OnClickListener {

    final ConversationActivity activity;

    private final int position;

    ConversationOfferCancelListener(ConversationActivity activity, int position) {
        super();
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // position is fixed when the listener is built, so it must still index the same ChatLine
        // in activity.messages when the click arrives.
        ChatLine cm2 = (ChatLine) activity.messages.get(position);
        // Level 23 makes the adapter draw this message as an own-side emoticon bubble with index
        // 0.
        cm2.setLevel(23);
        activity.handler.sendEmptyMessage(10);
        // Send and attach are re-enabled only after the level change has been signalled to the
        // handler.
        activity.sendButton.setEnabled(true);
        activity.attachButton.setEnabled(true);
        // Runs last, once both buttons are usable again.
        activity.resetComposer();
    }
}
