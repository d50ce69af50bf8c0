/*
 * Click handler that hides the toEraseNotify view and tears down the activity's notification
 * timing: it cancels notifyTimer and notifyTimerTask, each only when not null, with the static
 * clearNotify and clearNotifyInfo helpers called after each.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

final class BaseToolbarHideListener implements View.OnClickListener {
    final BaseActivity activity;

    BaseToolbarHideListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.toEraseNotify.setVisibility(View.GONE);
        if (activity.notifyTimer != null) {
            activity.notifyTimer.cancel();
        }
        BaseActivity.clearNotify(activity);
        if (activity.notifyTimerTask != null) {
            activity.notifyTimerTask.cancel();
        }
        BaseActivity.clearNotifyInfo(activity);
    }
}
