/*
 * Click handler that asks the activity's shared VoiceRecorder for an intent built from one clip's
 * path and starts whatever activity that intent resolves to.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.media.VoiceRecorder;

final class ConversationVoiceSaveListener
        implements
        android.view.View.OnClickListener {
    final ConversationActivity activity;

    /**
     * Fixed at construction and handed to createOpenIntent on each click.
     */
    private final String path;

    ConversationVoiceSaveListener(ConversationActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        // Shares the activity's lazily created recorder.
        if (activity.voiceRecorder == null) {
            activity.voiceRecorder = new VoiceRecorder(activity);
        }
        // The recorder builds the intent from the clip's path.
        activity.startActivity(activity.voiceRecorder.createOpenIntent(path));
    }
}
