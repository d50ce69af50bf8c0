/*
 * Callbacks that deliver an event code with a string list, an object or an event payload.
 */
package cn.syvilor.messenger.listener;

public interface ResponseListener {
	void onResultReceived(int event, StringList stringList);
	void onObjectReceived(int event, Object result);
	void onEventReceived(int event, Object result);
}
