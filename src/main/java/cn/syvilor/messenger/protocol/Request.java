/*
 * Carries one request through the network managers. Callers set the public flags directly, while
 * the payload, handler, target, headers, state and timing sit behind accessors. The mark methods
 * set state to 1, 2 or 3, and only markUseProxy sets useProxy. Nothing here resets either field.
 */
package cn.syvilor.messenger.protocol;

import cn.syvilor.messenger.listener.PacketHandler;

import java.util.Hashtable;

/**
 * One request to the server: the command bytes, the handler that reads the answer, the HTTP
 * target and method and the flags the network managers act on.
 */
public final class Request {
	/** Sequence number of the command, used to find the request again for a resend. */
	public String key;
	public boolean important;
	public boolean retryable;
	public boolean noProxy;
	public boolean reuseConnection;
	public boolean keepAlive;
	public boolean cached;
	/** The gateway request (RQGW): sent to the gateway, its address changed on a retry. */
	public boolean gatewayRequest;
	/** Payload is sent as is, without the HTTP trailer. */
	public boolean compressed;
	public boolean trackSending;
	public boolean urgent;
	/**
	 * maxRetry is initialised first, so retryCount also starts at 3. Changing maxRetry later
	 * leaves retryCount as it was.
	 */
	public int maxRetry = 3;
	public int retryCount = maxRetry;

	private byte[] payload;
	private PacketHandler handler;
	private String path;
	private String method;
	/**
	 * Maps header names to values. Adding the same name again replaces its value, and Hashtable
	 * rejects a null name or value.
	 */
	private Hashtable headers = new Hashtable();
	/** 0 created, 1 queued, 2 sent and waiting, 3 answered. */
	private int state;
	/** Set when the request has to go through the proxy. */
	private boolean useProxy;
	private long startTime;
	/**
	 * Sixty seconds in milliseconds, and no setter changes it.
	 */
	private long timeout = 60000L;

	public Request(byte[] payload, PacketHandler handler) {
		this.payload = payload;
		this.handler = handler;
		// The creation time is the start until NetworkManager.addRequest stamps it again.
		startTime = System.currentTimeMillis();
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public PacketHandler getHandler() {
		return handler;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public Hashtable getHeaders() {
		return headers;
	}

	public void markStarted() {
		state = 1;
	}

	public void markSent() {
		state = 2;
	}

	public void markCompleted() {
		state = 3;
	}

	public int getState() {
		return state;
	}

	public void markUseProxy() {
		useProxy = true;
	}

	public boolean usesProxy() {
		return useProxy;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTimeout() {
		return timeout;
	}
}
