/*
 * Makes sure the activity has a VoiceRecorder, deletes the file keyed by contactId through it,
 * sets the message at position to level 25 and asks the handler to refresh the list with what 10.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.media.VoiceRecorder;
import cn.syvilor.messenger.model.ChatLine;

final class ResendClickListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    private final String contactId;

    private final int position;

    ResendClickListener(ConversationActivity conversationActivity, String contactId, int position) {
        activity = conversationActivity;
        this.contactId = contactId;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Created lazily and stored on the activity, so later clicks and other users share the
        // same recorder.
        if (activity.voiceRecorder == null) {
            activity.voiceRecorder = new VoiceRecorder(activity);
        }
        activity.voiceRecorder.deleteFile(contactId);
        ((ChatLine) activity.messages.get(position)).setLevel(25);
        // Level 25 must be set before this refresh so the redrawn row shows it.
        activity.handler.sendEmptyMessage(10);
    }
}
