/*
 * Key listener for the notification dialog that swallows the search key and passes every other key
 * on to the dialog's default handling.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 通知对话框按键监听器
 */
final class NotificationKeyListener implements DialogInterface.OnKeyListener {
    /**
     * 构造函数
     */ 
    NotificationKeyListener(NotificationActivity activity) {
        this.activity = activity;
    }

    /**
     * 按键处理函数，屏蔽搜索键
     */ 
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Returning true marks the event as consumed, so the search key does nothing while the
            // dialog is open.
            return true;
        }
        return false;
    }
    
    final NotificationActivity activity;
}
