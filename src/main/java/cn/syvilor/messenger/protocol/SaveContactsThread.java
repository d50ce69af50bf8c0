/*
 * Runs ChatController.saveContacts on its own thread while synchronized on the parser. Any code
 * synchronized on the same MccpParser waits until the save has ended.
 */
package cn.syvilor.messenger.protocol;

import cn.syvilor.messenger.control.ChatController;

/**
 * Stores the contact list received from the server in the local database. It holds the parser's
 * lock meanwhile, so no incoming command changes the groups while they are written.
 */
final class SaveContactsThread extends Thread {
	private final MccpParser parser;

	SaveContactsThread(MccpParser parser) {
		this.parser = parser;
	}

	@Override
	public void run() {
		synchronized (parser) {
			ChatController.saveContacts();
		}
	}
}
