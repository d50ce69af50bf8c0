/*
 * Holds the client details sent to the server: server URL, host and port, device id and version.
 * It also builds capability values from feature switches. setCapabilities packs the unsupported
 * features into status, and getFlagsHex ORs the supported ones into flags and returns them in hex.
 * The OS name and MAC address are read from the system on each request.
 */
package cn.syvilor.messenger.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cn.syvilor.messenger.control.CoreControler;

public final class ClientInfo {
	private String serverUrl;

	private String serverHost;

	private String serverPort;

	private String deviceId;

	private String version;

	private int flags;

	/**
	 * 7 means all three features are unsupported, the same as setCapabilities(false, false,
	 * false).
	 */
	private int status = 7;

	/**
	 * Only ORs bits in: 0x01 and 0x40 every time, then 0x20, 0x10 and 0x08 for each feature. Bits
	 * set by an earlier call are never cleared.
	 */
	private void addCapabilityBits(boolean supportVPacketTypes, boolean supportOfflineMessages, boolean supportInk) {
		flags = this.flags | 0x01 | 0x40;
		if (supportVPacketTypes)
			flags |= 0x20;
		if (supportOfflineMessages)
			flags |= 0x10;
		if (supportInk)
			flags |= 0x8;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Adds 1, 2 and 4 for each missing feature. For example, with only ink supported the result is
	 * 1 + 2 = 3, and with all three supported it is 0.
	 */
	public final void setCapabilities(boolean supportVPacketTypes, boolean supportOfflineMessages, boolean supportInk) {
		status = 0;
		if (!supportVPacketTypes)
			status++;
		if (!supportOfflineMessages)
			status += 2;
		if(!supportInk)
			status += 4;
	}

	public final String getServerHost() {
		return serverHost;
	}

	public final void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public final String getServerPort() {
		return serverPort;
	}

	public final void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public final String getVersion() {
		return version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public final int getStatus() {
		return status;
	}

	public final String getFlagsHex() {
		// False when CoreControler.instance is null. With icon support on, flags become 0x79 and
		// "79" is returned; with it off the result is "41", unless bits were already set by an
		// earlier call.
		boolean iconSupportEnable = CoreControler.instance!=null?CoreControler.isIconSupportEnabled():false;
		if (iconSupportEnable) {
			addCapabilityBits(true, true, true);
		} else {
			addCapabilityBits(false, false, false);
		}
		return Integer.toHexString(flags);
	}

	/** The system name and version sent at login, without spaces. */
	public final String getOsName() {
		return ("Android" + Build.VERSION.RELEASE).replace(' ', '_');
	}

	/** The Wi-Fi MAC address, or "0" when it is unknown. */
	public final String getMacAddress() {
		if (CoreControler.instance == null)
			return "0";
		WifiManager wifi = (WifiManager) CoreControler.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		return info != null && info.getMacAddress() != null ? info.getMacAddress() : "0";
	}
}
