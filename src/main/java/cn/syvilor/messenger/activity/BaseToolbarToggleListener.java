/*
 * Same teardown as BaseToolbarHideListener, except the view is set to GONE only when it is
 * currently VISIBLE; an INVISIBLE view stays INVISIBLE, while the timer, task and notify state are
 * cleared either way.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

final class BaseToolbarToggleListener implements View.OnClickListener {
    final BaseActivity activity;

    BaseToolbarToggleListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.toEraseNotify.getVisibility() == View.VISIBLE) {
            activity.toEraseNotify.setVisibility(View.GONE);
        }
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
