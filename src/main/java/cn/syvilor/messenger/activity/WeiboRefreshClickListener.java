/*
 * Dialog button handler that calls WeiboAssistActivity.refreshWeibo for its activity and makes no
 * dismiss call of its own.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class WeiboRefreshClickListener implements DialogInterface.OnClickListener {
    final WeiboAssistActivity activity;

    WeiboRefreshClickListener(WeiboAssistActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WeiboAssistActivity.refreshWeibo(activity);
    }
}
