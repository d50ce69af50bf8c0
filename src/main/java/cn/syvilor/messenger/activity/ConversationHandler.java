package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;

final class ConversationHandler extends Handler {
    final ConversationActivity activity;

    ConversationHandler(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        // what 10 refreshes the message list. what 1 shows arg1 as a percentage, e.g. 40 shows
        // "40%", only while the bar exists and is visible. what 2 asks for the current percentage.
        // what 11 renews and redraws the messages for a thread other than this one.
        if (message.what == 10) {
            activity.messageAdapter.notifyDataSetChanged();
        } else if (message.what == 1 && activity.progressBar != null
                && activity.progressBar.isShown()) {
            activity.progressBar.setProgress(message.arg1);
            activity.progressText.setText(new StringBuilder().append(message.arg1).append("%")
                    .toString());
        } else if (message.what == 2) {
            activity.updateProgress();
        } else if (message.what == 11) {
            activity.refreshMessages();
        }
    }
}
