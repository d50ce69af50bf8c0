/*
 * Reacts only to broadcasts whose NetworkInfo extra reports CONNECTED. The first such broadcast
 * dispatches event 3 and sets wifiConnected. Later ones call reconnect, because nothing here
 * resets the flag.
 */
package cn.syvilor.messenger.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import cn.syvilor.messenger.support.DebugLog;

/**
 * broadcast receiver for network events.
 */
final class NetworkReceiver extends BroadcastReceiver {
	
	final CoreControler controler;
	
	NetworkReceiver(CoreControler controler) {
		super();
		this.controler = controler;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
			DebugLog.logVerbose("get wifi connected!!!!!!");
			if (!CoreControler.wifiConnected) {
				CoreControler.instance.dispatchEvent(3, null);
				CoreControler.wifiConnected = true;
			} else {
				CoreControler.instance.reconnect();
			}
		}
	}
}
