/*
 * Hides the activity's erase view when a message with code 1 arrives while the notify toast is
 * visible. Other message codes only reach the base Handler.
 */
package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * activity右上角的提示Toast的handler，用于处理将它隐藏的操作
 */
final class BaseActivityHandler extends Handler {
    /**
     * 构造函数
     */
    BaseActivityHandler(BaseActivity activity) {
        this.activity = activity;
    }
    /**
     * 负责从主线程接收并处理消息队列
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // 0 equals View.VISIBLE, so the erase view is hidden only while the toast itself
                // is on screen.
                if (activity.notifyToast.getVisibility() == 0) {
                    activity.toEraseNotify.setVisibility(View.GONE);
                }
        }
        super.handleMessage(msg);
    }
    
    /**
     * The activity that owns both views; handleMessage reads its fields directly.
     */
    final BaseActivity activity;
}
