package cn.syvilor.messenger.listener;

import cn.syvilor.messenger.protocol.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Receives protocol data. readPacket reads from the stream and may throw IOException to the
 * caller. selectProxy is asked before an HTTP request connects; onConnectionError and onTimeout
 * are told when the transport gives up on a request.
 */
public interface PacketHandler {
	public abstract void selectProxy(Request request);
	public abstract void onConnectionError(String reason);
	public abstract void readPacket(DataInputStream dis, boolean chunk) throws IOException;
	public abstract void onTimeout();
}
