/*
 * Timer task whose every run posts message code 1 to the roster activity's handler2. The handler's
 * own thread then does the work, not the timer thread.
 */
package cn.syvilor.messenger.activity;

import android.os.Message;

import java.util.TimerTask;

final class AddRosterRefreshTask extends TimerTask {

    final AddRosterActivity activity;

    AddRosterRefreshTask(AddRosterActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        Message message = new Message();
        message.what = 1;
        activity.handler2.sendMessage(message);
    }
}
