/*
 * Dialog button handler that hands a link to whatever app handles ACTION_VIEW, then, like
 * BaseExitClickListener with its actionType, either logs out or rechecks the connection depending
 * on urlType.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.NetManager;
import cn.syvilor.messenger.support.StringUtils;

final class BaseOpenUrlClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    private final String url;
    private final int urlType;

    BaseOpenUrlClickListener(BaseActivity activity, String url, int urlType) {
        this.activity = activity;
        this.url = url;
        this.urlType = urlType;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // A blank url, or one with no "://" scheme separator, is ignored entirely: the dialog
        // stays open and no intent is sent.
        if (StringUtils.isNotBlank(url) && url.indexOf("://") >= 0) {
            dialogInterface.dismiss();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // needed when starting an activity from the application context
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intent);
            // urlType 1 logs out once the viewer has been started; any other value keeps the
            // session and checks the socket.
            if (urlType == 1) {
                CoreControler.logout();
            } else {
                NetManager.socketWorker.checkOnline();
            }
        }
    }
}
