package cn.syvilor.messenger.listener;

import cn.syvilor.messenger.protocol.Request;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Receives protocol data. readPacket reads from the stream and may throw IOException to the
 * caller.
 */
public interface PacketHandler {
	public abstract void onInfo(Request info);
	public abstract void onText(String text);
	public abstract void readPacket(DataInputStream dis, boolean chunk) throws IOException;
	public abstract void onStart();
}
