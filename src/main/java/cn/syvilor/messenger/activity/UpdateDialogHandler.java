package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * 更新Dialog
 */
final class UpdateDialogHandler extends Handler {
    /**
     * 构造函数
     */
    UpdateDialogHandler(UpdateDialogActivity updateDialogActivity) {
    	this.activity = updateDialogActivity;
    }

    /**
     * 显示更新信息
     */
    @Override
    public final void handleMessage(Message msg) {
        // With a null featureList the progress view stays; otherwise the message text replaces
        // the progress indicator.
        if (msg.what == 1 && activity.featureList != null) {
            activity.contentText.setText(activity.featureList);
            activity.contentText.setVisibility(View.VISIBLE);
            activity.loadingProgress.setVisibility(View.GONE);
        }
    }
    
    final UpdateDialogActivity activity;
}
