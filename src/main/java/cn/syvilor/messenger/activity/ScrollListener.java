package cn.syvilor.messenger.activity;

import android.os.Message;

import cn.syvilor.messenger.view.SizeChangeListener;

final class ScrollListener implements SizeChangeListener {
    final ConversationActivity activity;

    ScrollListener(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void onResize(int i, int j) {
        // Size changes under 80 px are ignored. Example: 400 vs 700 differs by 300, so it is
        // handled.
        if (Math.abs(j - i) >= 80) {
            int k = 0;
            // When i < j and the toolbar is not hidden, k becomes 1 and hides it. Every other case
            // sends 0, which shows it.
            if (i < j) {
                if (!activity.toolbarHidden) {
                    k = 1;
                } else {
                    ConversationActivity.clearToolbarHidden(activity);
                }
            }
            Message message = new Message();
            message.what = 1;
            message.arg1 = k;
            activity.toolbarHandler.sendMessage(message);
        }
    }
}
