/*
 * Keeps per-contact chat state in CoreControler's static maps: groupMap holds contact registries
 * and contactMap holds chat entries. Static methods resolve contacts, build a chat entry from
 * stored history and save registries to chatDatabase. Instance methods use the held CoreControler
 * to dispatch events. Event 9 with a contact key asks for a group id, and event 0 with a
 * StringList naming the conversation screen reports changed text.
 */
package cn.syvilor.messenger.control;

import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public final class ChatController {
	
	private CoreControler core;
	
	private boolean enabled = false;
	/**
	 * The line that text was last appended to. Each appendMessage call picks it again from the
	 * chat's last member.
	 */
	private ChatLine currentMessage = null;
	
	public ChatController(CoreControler core) {
		this.core = core;
	}

    /**
     * 查找联系人的方法
     */
    public static Buddy findContact(String cid) {

    	
    	return ChatController.lookupContact(cid);
    }
    
    /**
     * Does nothing for contacts whose state is 0. The first call for an email creates its chat
     * entry, makes it current and fills it from loadRecentMessages in reverse, so the list's last
     * element becomes the first member. Later calls only make the existing entry current. Passing
     * refresh as true skips event 9.
     */
    public static void ensureChatLoaded(Buddy contact, boolean refresh) {

		if (contact.getState() != 0) {
			ContactGroup contactGroup = (ContactGroup) CoreControler.contactMap.get(contact.getEmail());
			if (contactGroup == null) {
				ContactGroup chat = new ContactGroup();
				String contactEmail = contact.getEmail();
				chat.setGroupName(contactEmail);
				CoreControler.contactMap.put(contactEmail, chat);
				CoreControler.currentContact = chat;
				CoreControler.account.getAccountId();
				ArrayList messages = CoreControler.chatDatabase.loadRecentMessages(contactEmail);
				for (int i = messages.size() - 1; i >= 0; i--) {
					chat.addMember((ChatLine) messages.get(i));
				}

				CoreControler.updateChatView();
				
				DebugLog.logVerbose("hasBuildChat before get callid 2");
	
				if (!refresh && chat.isActive()) {
					chat.markOnline();
					DebugLog.logVerbose("hasBuildChat  get callid 2");
					CoreControler.instance.dispatchEvent(9, new Object[] { contactEmail });
				}

			} else {
				CoreControler.currentContact = contactGroup;
				DebugLog.logVerbose("hasBuildChat before get callid");
				if (contactGroup.getGroupId() == null && !refresh
	
				&& contactGroup.isActive()) {
						contactGroup.markOnline();
						DebugLog.logVerbose("hasBuildChat  get callid");
						CoreControler.instance.dispatchEvent(9, new Object[] { contact.getEmail() });
				}
			}
		}
	}

	/**
	 * Returns null for an empty cid. The first registry in groupMap that holds cid wins. Failing
	 * that, a Buddy is built from the chat entry: the id comes from description and the name from
	 * label, each falling back to the group name, which also becomes the email.
	 */
	public static Buddy lookupContact(String cid) {
		if (StringUtils.isNotEmpty(cid)) {
            Buddy contact = null;
            
            Iterator iter = CoreControler.groupMap.values().iterator();
            while (iter.hasNext()) {
                ContactRegistry group = (ContactRegistry) iter.next();
                contact = (Buddy) group.contacts.get(cid);
                if (contact != null) {
                	return contact;
                }
            }
        	ContactGroup group = ChatController.getOrCreateChat(cid);
        	if (group != null) {
        		contact = new Buddy();
        		contact.setId((group.description != null ? group.description : group.getGroupName()));
        		contact.setDisplayName(group.label != null ? group.label : group.getGroupName());
            	contact.setEmail(group.getGroupName());
            	return contact;
        	}
        }

        return null;

	}
	
	/**
	 * Without an account nothing is written. Whether the account already has records decides
	 * between update and insert. Each id in removedContactIds is then deleted and the list is set
	 * to null, so the next save does not delete them again.
	 */
	public static void saveContacts() {
		if (CoreControler.account == null)
			return;
		if (CoreControler.chatDatabase.hasUserRecords(CoreControler.account.getAccountId())) {
			DebugLog
					.logVerbose("----------------Current User Is " + CoreControler.account.getAccountId()
							+ "-------------------------");
			DebugLog.logVerbose("---------------Start Update AllContacts---------------");
			CoreControler.chatDatabase.updateGroups (CoreControler.account.getAccountId(), new ArrayList(CoreControler.groupMap.values()));
		} else {
			DebugLog.logVerbose("---------------Start Add AllContacts---------------");
			CoreControler.chatDatabase.insertGroups(CoreControler.account.getAccountId(), new ArrayList(CoreControler.groupMap.values()));
		}
		if (CoreControler.instance.removedContactIds != null) {
			for (int i = 0; i < CoreControler.instance.removedContactIds.size(); i++) {
				CoreControler.chatDatabase.deleteContact((String) CoreControler.instance.removedContactIds.get(i));
			}
			CoreControler.instance.removedContactIds = null;
		}
	}

	/**
	 * Returns the contactMap entry for cid, or null when there is none. A new entry is created
	 * only if the lookup throws NullPointerException.
	 */
	public static ContactGroup getOrCreateChat(String cid) {
		ContactGroup chat = null;
		try {
			chat = (ContactGroup) CoreControler.contactMap.get(cid);
		} catch (NullPointerException e) {
			chat = new ContactGroup();
			CoreControler.contactMap.put(cid, chat);
		}
		return chat;
	}
	
	
	public final void requestCallId(String cid, int refresh) {
		if (refresh == 0 || !StringUtils.isNotEmpty(cid))
			return;
		ContactGroup chat = (ContactGroup) CoreControler.contactMap.get(cid);
		{
			// A contact with no chat entry yet asks too; only an entry is marked as asking.
			if (chat == null || (!StringUtils.isNotEmpty(chat.getGroupId())
					&& chat.isActive())) {
				if (chat != null)
					chat.markOnline();
				core.dispatchEvent(9,
						new Object[] { cid });
			}
		}
	}

	/**
	 * If the last line's level is not 0, a new empty line is started first. A line stamped more
	 * than 180000 ms ago gets no more text, and a new line holding text is added instead. Example:
	 * a last line "hi" stamped 120 s ago plus "yo" gives "hi\nyo"; stamped 200 s ago, "yo" starts
	 * a new line.
	 */
	public final void appendMessage(String text, ContactGroup chat) {
		ArrayList messageList = chat.getMembers();
		int len = messageList.size();// 获得消息集合的长度
		if (len == 0) {
			currentMessage = new ChatLine(null, 0);
			chat.addMember(currentMessage);
		} else {// 防止越界
			currentMessage = (ChatLine) messageList.get(len - 1);
		}
		
		if (currentMessage.getLevel() != 0x0) {
			currentMessage = new ChatLine(null, 0);
			chat.addMember(currentMessage);
		}
		
		if (System.currentTimeMillis() - currentMessage.getTimestamp().getTime() > 180000L) { // 180
																			// secs
			currentMessage = new ChatLine(text, 0);
			chat.addMember(currentMessage);
		} else {
			String currentText = currentMessage.getText();
			// An empty current line takes the text as is, with no leading newline.
			currentMessage.setText((StringUtils.isNotEmpty(currentText ) ? currentText + "\n" + text: text));
		}
		StringList channel = new StringList();
		channel.title = ConversationActivity.className;
		core.dispatchEvent(0, channel);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Synchronized on this controller. Each registry in groupMap yields a new registry with the
	 * same description, named email, holding only contacts whose state is not 0.
	 */
	public final synchronized ArrayList snapshotContacts(String email) {
		DebugLog.logVerbose("begin synchronized ArrayList");
		Hashtable cds = CoreControler.groupMap;
		ArrayList list = new ArrayList();
		for (ContactRegistry cd : (Collection<ContactRegistry>) cds.values()) {
			ContactRegistry clone = new ContactRegistry();
			clone.setDescription(cd.getDescription());

			ArrayList items = new ArrayList();

			for (Buddy contact : (Collection<Buddy>) cd.contacts.values()) {
				if (contact.getState() != 0) {
					items.add(contact);
				}
			}

			for (int i = 0; i < items.size(); i++) {
				clone.addContact((Buddy) items.get(i));
			}
			clone.setName(email);
			list.add(clone);
		}
		DebugLog.logVerbose("after synchronized ArrayList");
		return list;
	}

	/**
	 * Clears the group id of the first chat whose id equals callId, then stops; callId must not be
	 * null. The open conversation screen is redrawn directly, and any other screen goes through
	 * updateChatView.
	 */
	public final void refreshConversation(String callId) {
		ContactGroup chatIter = null;
		String oldCallId = null;
		Iterator chats = CoreControler.contactMap.values().iterator();

		while (chats.hasNext()) {
			chatIter = (ContactGroup) chats.next();
			oldCallId = chatIter.getGroupId();
			if (StringUtils.isNotEmpty(oldCallId) && callId.equals(oldCallId)) {
				chatIter.setGroupId(null);
				break;
			}
		}
		if (ConversationActivity.className.equals(CoreControler.currentActivity().getActivityName())) {
			((ConversationActivity) CoreControler.currentActivity()).refreshMessages();
		} else {
			CoreControler.updateChatView();
		}

	}

}
