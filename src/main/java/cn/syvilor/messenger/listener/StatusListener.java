package cn.syvilor.messenger.listener;

/**
 * Receives status updates. showNotify and onWarning are passed the message text.
 */
public interface StatusListener {

	void onStop2();

	void showNotify(String string);

	void onWarning(String string);

	void onRefresh();
}
