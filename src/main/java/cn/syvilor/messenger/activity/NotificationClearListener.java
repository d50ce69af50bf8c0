/*
 * Confirms the notification-clearing dialog. It either empties the activity's notification list or
 * removes the single entry at the stored index. It then calls onRestoreState(null) so the activity
 * redraws, and closes the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

/**
 * 通知清除单击事件监听 
 */
final class NotificationClearListener implements DialogInterface.OnClickListener{
    /**
     * 是否全部清除
     */
    private final boolean clearAll;

    /**
     * 删除局部索引
     */
    private final int position; 

    /**
     * 构造函数
     */
    NotificationClearListener(NotificationActivity activity, boolean clearAll, int position) {
        this.activity = activity;
        this.clearAll = clearAll;
        this.position = position;
    }

    /**
     * 单击事件处理
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (clearAll) {
            activity.notifications.clear();
        } else {
            // position indexes notifications, so it must still be in range when the button is
            // pressed. remove(int) shifts later entries down by one.
            activity.notifications.remove(position);
        }
        activity.onRestoreState((Object) null);
        dialog.dismiss();
    }
    
    final NotificationActivity activity;
    
}
