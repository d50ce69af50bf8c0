package cn.syvilor.messenger.activity;

import android.os.Message;

import cn.syvilor.messenger.view.SizeChangeListener;

final class ScrollListener implements SizeChangeListener {
    final ConversationActivity activity;

    ScrollListener(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void onResize(int h, int oldh) {
        // Size changes under 80 px are ignored. Example: 400 vs 700 differs by 300, so it is
        // handled.
        if (Math.abs(oldh - h) >= 80) {
            int hide = 0;
            // When h < oldh and the toolbar is not hidden, hide becomes 1 and hides it. Every other case
            // sends 0, which shows it.
            if (h < oldh) {
                if (!activity.toolbarHidden) {
                    hide = 1;
                } else {
                    ConversationActivity.clearToolbarHidden(activity);
                }
            }
            Message message = new Message();
            message.what = 1;
            message.arg1 = hide;
            activity.toolbarHandler.sendMessage(message);
        }
    }
}
