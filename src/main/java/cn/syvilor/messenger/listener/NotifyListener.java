/*
 * Callback interface with a readiness signal and a text notification hook.
 */
package cn.syvilor.messenger.listener;

public interface NotifyListener {

	void onReady();

	void showNotify(String string);
}
