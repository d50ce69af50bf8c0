package cn.syvilor.messenger.model;

import cn.syvilor.messenger.support.DebugLog;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds incoming file data in a buffer sized to totalLength and tracks how many bytes have
 * arrived.
 */
public final class FileTransfer {
	
	private float percent;

	public final float getPercent() {
		// bytesReceived counts each byte position once, so a repeated chunk adds nothing; the
		// result is capped at 100. E.g. 512 of 2048 bytes gives 25.0.
		float p = (float)bytesReceived/(float)totalLength * 100;
		return p > 100 ? 100f : p;
	}


	private int bytesReceived;
	/** The byte positions written so far. */
	private BitSet received = new BitSet();
	private byte[] content;
	private String fileId = null;
	private String fileName = null;
	private int totalLength = 0;
	private int speed;
	private int priority;
	/** What the transfer carries: one of MccpParser's transferKind values. */
	private int kind;
	private int sequence;
	private int chunkCount;
	/** Where the next RBIN bytes go in content. */
	private int offset;

	private Map attributes = new HashMap();

	public final byte[] getContent() {
		return content;
	}

	public final void setKind(int kind) {
		this.kind = kind;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public final void setChunkCount(int chunkCount) {
		this.chunkCount = chunkCount;
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	private FileTransfer() {
	}

	public FileTransfer(String fileName, String fileID, int totalLength) {
		DebugLog.logVerbose("Data construct fileID =" + fileID + ",totalLength=" + totalLength);
		this.fileName = fileName;
		this.fileId = fileID;
		// The whole file is buffered in memory; a negative length throws
		// NegativeArraySizeException.
		this.content = new byte[totalLength];
		this.totalLength = totalLength;
		percent = totalLength/100f;
	}

	public final void appendData(int start, byte[] data) {
		DebugLog.logVerbose("Data addData start =" + start + ",data [] Length=" + data.length + ",content=" + content.length);
		// start + data.length must not exceed totalLength, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, 0, content, start, data.length);
		received.set(start, start + data.length);
		bytesReceived = received.cardinality();
	}

	public final boolean isComplete() {
		// True once every byte position up to totalLength has been written.
		return bytesReceived == totalLength;
	}

	public final String getFileId() {
		return fileId;
	}

	public final int getTotalLength() {
		return totalLength;
	}

	public final int getSpeed() {
		return speed;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final String getFileName() {
		return fileName;
	}

	public final int getChunkCount() {
		return chunkCount;
	}

	public final int getKind() {
		return kind;
	}

	public final int getPriority() {
		return priority;
	}

	public final int getSequence() {
		return sequence;
	}

	/**
	 * Sets the write offset of the next binary block (the RBIN offset, advanced by the parser after
	 * a partial block); the buffer size stays totalLength.
	 */
	public final void setTotalLength(int offset) {
		this.offset = offset;
	}

	public final int getTimestampOffset() {
		return offset;
	}
}
