/*
 * Close button of the update dialog. When blockFlag is 1 the whole app exits; otherwise the socket
 * worker checks the online state again. In either case the dialog activity finishes.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.NetManager;

/**
 * 更新视窗关闭事件
 */
final class UpdateDialogCloseListener implements View.OnClickListener {
    /**
     * 构造函数
     */
    UpdateDialogCloseListener(UpdateDialogActivity activity) {
        this.activity = activity;
    }

    /**
     * 单击事件
     */
    @Override
    public final void onClick(View view) {
        // Only the value 1 takes the exit path; any other value keeps the app running.
        if (activity.blockFlag == 1) {
            CoreControler.exit();
        } else {
            NetManager.socketWorker.checkOnline();
        }
        // finish runs on both paths, so the dialog never stays open after a click.
        activity.finish();
    }
    
    final UpdateDialogActivity activity;
}
