/*
 * Callbacks for a token arrival, notices, warnings and refresh requests.
 */
package cn.syvilor.messenger.listener;

public interface StatusListener {

	void onRequestTokenReceived();

	void showNotify(String string);

	void onWarning(String string);

	void onRefresh();
}
