/*
 * Holds three static connection-type values shared by every transport and declares the worker
 * contract the transports implement. getConnectionType first refreshes currentConnectionType from
 * CoreControler.networkMonitor and then returns it. When no monitor is set, the last stored value
 * is kept. setConnectionType writes both the starting code and the current value, so the two agree
 * until the monitor reports a change.
 */
package cn.syvilor.messenger.protocol;

import cn.syvilor.messenger.control.CoreControler;

/**
 * Base of the transports (HTTP and TCP): a queue of requests worked off by the manager's own
 * thread, plus the connection type the network monitor reports.
 */
public abstract class NetworkManager implements Runnable {

	/** Connection type before the last change; NetworkMonitor keeps it. */
	public static int connectionType;

	/** Connection type the monitor reported the last time it was asked. */
	public static int currentConnectionType;

	/** Connection type the client started with. */
	public static int connectionTypeCode;

	public static void setConnectionType(int type) {
		connectionTypeCode = type;
		currentConnectionType = type;
	}

	public static void updateConnectionType() {
		if (CoreControler.networkMonitor != null) {
			currentConnectionType = CoreControler.networkMonitor.getNetworkType();
		}
	}

	public static int getConnectionType() {
		updateConnectionType();
		return currentConnectionType;
	}

	/**
	 * Queues a request; the start time counts from here.
	 */
	public void addRequest(Request request) {
		// Overwrites the time the Request constructor stamped, so the time counts from queuing
		// rather than from creation.
		request.setStartTime(System.currentTimeMillis());
	}

	public abstract boolean isManagerWorking();

	/**
	 * Stops the worker thread, closes the connection and drops the queue.
	 */
	public abstract void shutdown();

	/**
	 * Puts a request ahead of the queued ones.
	 */
	public abstract void processRequest(Request request);
}
