package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.media.VoiceRecorder;

final class ConversationVoicePlayListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    private final String text;

    ConversationVoicePlayListener(ConversationActivity conversationActivity, String s) {
        activity = conversationActivity;
        text = s;
    }

    @Override
    public final void onClick(View view) {
        // The recorder is created lazily and kept on the activity, so all listeners share one
        // instance.
        if (activity.voiceRecorder == null) {
            activity.voiceRecorder = new VoiceRecorder(activity);
        }
        // The listener's text is passed to playRecording.
        activity.voiceRecorder.playRecording(text);
    }
}
