package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.NetManager;
import cn.syvilor.messenger.support.StringUtils;

/**
 * Opens a link in an external viewer, then logs out when urlType is 1 or only drops the connection
 * otherwise.
 */
final class BaseOpenUrlClickListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    private final String url;
    private final int urlType;

    BaseOpenUrlClickListener(BaseActivity baseActivity, String s, int i) {
        activity = baseActivity;
        url = s;
        urlType = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Blank text or a URL without "://" does nothing at all, and the dialog stays open.
        if (StringUtils.isNotBlank(url) && url.indexOf("://") >= 0) {
            dialogInterface.dismiss();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // 0x10000000 is FLAG_ACTIVITY_NEW_TASK, which is needed when starting an activity from
            // the application context.
            intent.setFlags(0x10000000);
            activity.getApplicationContext().startActivity(intent);
            if (urlType == 1) {
                CoreControler.logout();
            } else {
                NetManager.socketWorker.checkOnline();
            }
        }
    }
}
