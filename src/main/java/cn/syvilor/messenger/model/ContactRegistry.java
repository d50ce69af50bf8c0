/*
 * Serializable group of Buddy objects held in a Hashtable keyed by email, with a running count of
 * members whose state is nonzero and a total count. addContact and removeContact keep both
 * counters in step with the table under the object lock. Changes made directly to the public
 * contacts or onlineCount fields are not counted.
 */
package cn.syvilor.messenger.model;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A roster group: one groups_detail row and its buddies, keyed by Buddy.getEmail(). The name is
 * the group id (the key in CoreControler's group map); the description is the shown group name.
 */
public final class ContactRegistry implements Serializable {
	public Hashtable contacts = new Hashtable();
	/** Members whose state is not 0. */
	public int onlineCount = 0;
	private String name;
	private String description;
	/**
	 * Set by the constructor, then replaced by contacts.size() after every add and every effective
	 * remove.
	 */
	private int userAllNum;

	public ContactRegistry() {
	}

	public ContactRegistry(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public ContactRegistry(String name, String description, int userAllNum) {
		this(name, description);
		this.userAllNum = userAllNum;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getGroupId() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getGroupName() {
		return description;
	}

	public final int getUserAllNum() {
		return userAllNum;
	}

	/**
	 * Adds or replaces the buddy under its email; a new online buddy raises onlineCount.
	 */
	public final synchronized void addContact(Buddy buddy) {
		// put returns any buddy already stored under that email. That buddy leaves the count
		// before the new one joins, so replacing an online buddy with an offline one moves
		// onlineCount from 3 to 2.
		Buddy old = (Buddy) contacts.put(buddy.getEmail(), buddy);
		// The > 0 check keeps the counter from dropping below zero.
		if (old != null && old.getState() != 0 && onlineCount > 0)
			onlineCount--;
		if (buddy.getState() != 0)
			onlineCount++;
		userAllNum = contacts.size();
	}

	public final synchronized void removeContact(Buddy buddy) {
		// Removal is by key, and the count then reads the state of the buddy passed in, not the
		// state of the one taken from the table.
		if (contacts.remove(buddy.getEmail()) != null) {
			if (buddy.getState() != 0 && onlineCount > 0)
				onlineCount--;
			userAllNum = contacts.size();
		}
	}
}
