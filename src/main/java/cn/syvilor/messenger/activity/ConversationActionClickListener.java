/*
 * Click listener that sets the ChatLine at its fixed index to level 71, then sends empty message
 * 10 to the conversation handler.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.model.ChatLine;

final class ConversationActionClickListener implements View.OnClickListener {

    final ConversationActivity activity;

    private final int position;

    ConversationActionClickListener(ConversationActivity conversationactivity, int i) {
        super();
        activity = conversationactivity;
        position = i;
    }

    @Override
    public final void onClick(View view) {
        ChatLine cm2 = (ChatLine) activity.messages.get(position);
        // The adapter draws level 71 as a peer row with status icon 3 and transfer state 3.
        cm2.setLevel(71);
        activity.handler.sendEmptyMessage(10);
    }
}
