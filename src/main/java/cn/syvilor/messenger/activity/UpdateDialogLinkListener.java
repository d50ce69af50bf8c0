/*
 * Opens the update link in an external viewer, then finishes the dialog and exits the app. The URL
 * must be non-empty and contain '://'; otherwise the click does nothing.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.support.StringUtils;

/**
 * 更新视图中点击连接事件监听
 */
final class UpdateDialogLinkListener implements View.OnClickListener {
    /**
     * 构造函数
     */
    UpdateDialogLinkListener(UpdateDialogActivity activity, String s) {
        this.activity = activity;
        url = s;
    }

    /**
     * 按键事件处理
     */
    @Override
    public final void onClick(View view) {
        if (StringUtils.isNotEmpty(url)) {
            // A value such as 'host/file' without a scheme fails this test and the click is
            // ignored.
            if (url.indexOf("://") >= 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is required when starting from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent is started from the application context rather than from the activity
                // that is about to finish.
                activity.getApplicationContext().startActivity(intent);
                activity.finish();
                // The exit follows the launch, so the app closes while the viewer opens.
                CoreControler.exit();
            }
        }
    }
    
    final UpdateDialogActivity activity;
    private final String url;

}
