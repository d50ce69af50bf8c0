/*
 * Reports connectivity for the messenger. The constructor looks up the telephony and connectivity
 * services and registers this object for data-connection-state callbacks, which stopListening
 * cancels. Each query reads the active network, the proxy host or the line-1 number afresh on
 * every call instead of caching it. getNetworkType turns the active network into a small code. A
 * static flag holds whether data use is enabled and is shared by every instance.
 */
package cn.syvilor.messenger.listener;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.syvilor.messenger.protocol.NetworkManager;

public final class NetworkMonitor extends PhoneStateListener {
	final int stateConnecting = 2;
	final int stateConnected = 3;
	final int stateProxy = 4;
	final int stateProxyActive = 5;
	final int stateError = 6;

	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;

	private static boolean dataEnabled;
	
	private Context context;
	
	public NetworkMonitor(Context context) {

		this.context = context;
		
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The two callbacks below have empty bodies, so nothing is done when the data-connection
		// state changes; the registration stays until stopListening.
		telephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	public final void onDataActivity(int direction) {
	}

	@Override
	public final void onDataConnectionStateChanged(int state) {
	}

	public final void stopListening() {
		telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}



	public static void setDataEnabled(boolean enabled) {
		dataEnabled = enabled;
	}

	public static boolean isDataEnabled() {
		return dataEnabled;
	}

	public final String getPhoneNumber() {
		return telephonyManager.getLine1Number();
	}

	public final String getProxyHost() {
		return Proxy.getHost(context);
	}

	public final boolean isNetworkAvailable() {
		// False when there is no active network.
		return connectivityManager.getActiveNetworkInfo() != null?connectivityManager.getActiveNetworkInfo().isAvailable():false;
	}

	/**
	 * Wi-Fi or WiMAX gives 4 without a proxy host and 5 with one, mobile gives 0 or 1 the same
	 * way, and any other type gives 0. With no active network the stored
	 * NetworkManager.currentConnectionType is returned and connectionType is left as it was.
	 */
	public final int getNetworkType() {
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if(network == null) {
			return NetworkManager.currentConnectionType;
		}
		
		NetworkManager.connectionType = NetworkManager.currentConnectionType;
		
		switch (network.getType()) {
		case ConnectivityManager.TYPE_WIMAX:
		case ConnectivityManager.TYPE_WIFI:
			return Proxy.getHost(context)==null?stateProxy:stateProxyActive;

		case ConnectivityManager.TYPE_MOBILE:
			return Proxy.getHost(context)==null?0:1;
		default:
			return 0;
		}
	}
}
