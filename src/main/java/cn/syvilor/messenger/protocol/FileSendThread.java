/*
 * Runs netManager.sendQueuedItems with the file name on a new thread, so the caller that starts it
 * does not wait for the sending.
 */
package cn.syvilor.messenger.protocol;

/**
 * Sends a file as RBIN chunks off the calling thread.
 */
final class FileSendThread extends Thread {
	private final NetManager netManager;
	private final String fileName;

	FileSendThread(NetManager netManager, String fileName) {
		this.netManager = netManager;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		netManager.sendQueuedItems(fileName);
	}
}
