/*
 * Resolves buffered contact updates on the Looper it is given. Case 1 walks rcnBuffer while
 * holding the controller's lock, between netManager.beginSync and endSync; index 2 of each
 * String[] entry is a contact key. An entry is removed once its contact is found in a registry,
 * and entries with no match stay for a later pass. Outside the lock it refreshes groups when
 * matchesPending held and dispatches event 0 naming the contact list and conversation screens.
 */
package cn.syvilor.messenger.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.support.DebugLog;

import java.util.Iterator;

final class MessageHandler extends Handler {
    
    
    final CoreControler controler;
    
    MessageHandler(CoreControler controler, Looper looper) {
    	super(looper);
    	this.controler = controler;
    }

	@Override
    public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1: {
				boolean updateGroup = false;
				boolean updateCGrp = false;
				synchronized (controler) {
					DebugLog.logVerbose("Begin synchronized SOLOVE_RCN");
					controler.netManager.beginSync();
					Iterator it = controler.rcnBuffer.iterator();
	
					while (it.hasNext()) {
						String rcn[] = (String[]) it.next();
						Iterator groupIterator = CoreControler.groupMap.values().iterator();
						
						while (groupIterator.hasNext()) {
							ContactRegistry group = (ContactRegistry) groupIterator.next();
							Buddy contact = (Buddy) group.contacts.get(rcn[2]);
							if (contact != null) {
								if (CoreControler.matchesPending(controler, rcn, group)) {
									updateCGrp = true;
								}
								// With sortType 3, statusRegistries 0 holds contacts whose state
								// is not 0 and statusRegistries 1 holds those whose state is 0.
								// Example: a contact with state 0 that is missing from registry 1
								// is added there and dropped from registry 0; one already in
								// registry 1 is left alone.
								if (CoreControler.sortType == 3) {
									if (contact.getState() == 0) {
										if (((ContactRegistry) CoreControler.statusRegistries.get(1)).contacts.get(contact.getEmail()) == null) {
											((ContactRegistry) CoreControler.statusRegistries
													.get(1)).contacts.put(
													contact.getEmail(), contact);
											if (((ContactRegistry) CoreControler.statusRegistries.get(0)).contacts
													.get(contact.getEmail()) != null) {
												((ContactRegistry) CoreControler.statusRegistries
														.get(0)).contacts
														.remove(contact
																.getEmail());
											}
										}
									} else {
										if (((ContactRegistry) CoreControler.statusRegistries.get(0)).contacts
												.get(contact.getEmail()) == null) {
											((ContactRegistry) CoreControler.statusRegistries
													.get(0)).contacts.put(
													contact.getEmail(), contact);
											if (((ContactRegistry) CoreControler.statusRegistries.get(1)).contacts
													.get(contact.getEmail()) != null) {
												((ContactRegistry) CoreControler.statusRegistries
														.get(1)).contacts
														.remove(contact
																.getEmail());
											}
										}
									}
								}
	
								DebugLog.logVerbose("RemoveRCN " + rcn);
								controler.rcnBuffer.remove(rcn);
								updateGroup = true;
							}
						}
					}
					controler.netManager.endSync();
	
					DebugLog.logVerbose("after synchronized SOLOVE_RCN");
	
				}
	
				if (updateGroup) {
					if (updateCGrp) {
						CoreControler.refreshGroups();
						// A contact came online: the sign-in sound, unless Settings turned it off (flag 2).
						if (CoreControler.soundPlayer != null && !CoreControler.account.isMuted())
							CoreControler.soundPlayer.start();
					}
	
					// With sortType 1 the list is only flagged as dirty here.
					if (CoreControler.sortType == 1)
						CoreControler.listDirty = true;
	
					StringList sl = new StringList();
					sl.title = ContactListActivity.className;
					sl.subtitle = ConversationActivity.className;
					controler.dispatchEvent(0, sl);
				}
				
				// While logged in and entries remain, message 1 goes to helperHandler after 5000
				// ms.
				if (CoreControler.loggedIn && controler.rcnBuffer.size() > 0) {
					controler.helperHandler.sendEmptyMessageDelayed(1, 5000L);
				}
				break;
			}
			case 4:
				Iterator groupIter = CoreControler.groupMap.values().iterator();
				while (groupIter.hasNext()) {
					Iterator contactIter = ((ContactRegistry) groupIter.next()).contacts.values().iterator();
					while (contactIter.hasNext()) {
						Buddy contact = (Buddy) contactIter.next();
						contact.getEmail();
					}
				}
				break;
		}
	}

}
