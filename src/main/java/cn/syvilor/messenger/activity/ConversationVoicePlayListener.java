/*
 * Click handler that plays one recorded voice clip, whose file path is bound at construction,
 * through the VoiceRecorder kept on the conversation activity.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.media.VoiceRecorder;

final class ConversationVoicePlayListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    /**
     * The clip file's path, fixed for the listener's lifetime and passed unchanged on every click.
     */
    private final String path;

    ConversationVoicePlayListener(ConversationActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        // The recorder is created lazily and kept on the activity, so all listeners share one
        // instance.
        if (activity.voiceRecorder == null) {
            activity.voiceRecorder = new VoiceRecorder(activity);
        }
        // The clip's path is passed to playRecording.
        activity.voiceRecorder.playRecording(path);
    }
}
