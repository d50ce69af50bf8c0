/*
 * Timer task that checks the conversation's progress bar on each run. At 100 or more it sends code
 * 1 with arg1 set to 100 to the conversation handler; otherwise it sends code 2.
 */
package cn.syvilor.messenger.activity;

import android.os.Message;

import java.util.TimerTask;

final class ConversationProgressTask extends TimerTask {

    final ConversationActivity activity;

    private ConversationProgressTask(ConversationActivity activity) {
        super();
        this.activity = activity;
    }

    ConversationProgressTask(ConversationActivity activity, byte unused) {
        this(activity);
    }

    @Override
    public final void run() {
        // A new Message is built on every run, because a Message that is already queued cannot be
        // sent again.
        Message message = new Message();
        // 1 once the progress has reached 100, otherwise 2
        if (activity.progressBar.getProgress() >= 100) {
            message.what = 1;
            message.arg1 = 100;
            activity.handler.sendMessage(message);
        } else {
            message.what = 2;
            
            activity.handler.sendMessage(message);
        }
    }
}
