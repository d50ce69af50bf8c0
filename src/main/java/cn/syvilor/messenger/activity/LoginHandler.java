package cn.syvilor.messenger.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.syvilor.messenger.control.CoreControler;

/**
 * Handles what=1 carrying "user" and "pwd" in its data bundle. Other values are ignored.
 */
final class LoginHandler extends Handler {

    final LoginActivity activity;

    LoginHandler(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
        default:
            break;

        case 1:
            String user = message.getData().getString("user");
            String password = message.getData().getString("pwd");
            // After a logout the session's gateway reply is gone: the device info is loaded again
            // and the gateway asked anew, as at start-up.
            if (CoreControler.clientInfo == null) {
                CoreControler.clientInfo = CoreControler.appPreferences.loadDeviceInfo();
                CoreControler.instance.onObjectReceived(0, null);
            }
            // The request is sent only once the gateway reply (AQGW) has set the server address.
            if (CoreControler.clientInfo.getServerUrl() != null) {
                CoreControler.instance.onObjectReceived(39, new Object[] {
                        user, password
                });
                break;
            }
            // not ready yet: try again in half a second
            Message retry = new Message();
            retry.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("user", user);
            bundle.putString("pwd", password);
            retry.setData(bundle);
            activity.loginHandler.sendMessageDelayed(retry, 500L);
            break;
        }
        super.handleMessage(message);
    }
}
