/*
 * Timer task that, on each run, sends a fresh message with what set to 1 to the activity's
 * handler, so the timer thread itself touches no views.
 */
package cn.syvilor.messenger.activity;

import android.os.Message;

import java.util.TimerTask;

final class BaseRefreshTimerTask extends TimerTask {
    final BaseActivity activity;

    BaseRefreshTimerTask(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        Message message = new Message();
        message.what = 1;
        activity.handler.sendMessage(message);
    }
}
