/*
 * Group or conversation entry holding an id, a name, a member list and counters. Plain groups come
 * from the id-and-name constructors, where type 0 marks the group selected. Chat entries are built
 * from one member or a whole member list plus an extra peer string, and take type 1 or 2. status
 * holds 0, 1 or 2, and many accessors are second names for the same name, id, members and count
 * fields.
 */
package cn.syvilor.messenger.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactGroup implements Serializable{

	private int count;
	private boolean hidden = false;
	private ArrayList buddies = new ArrayList();
	private ArrayList members = new ArrayList();
	private String groupId;
	private String extra;
	public int type;
	public String description;
	public int status = 0;
	public boolean expanded = false;
	public boolean selected;
	private String groupName;
	public String label;
    private int sortOrder;

	public final void setCount(int count) {
		this.count = count;
	}

	public ContactGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}
	public ContactGroup(String groupId, String groupName, int type) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.type = type;
		if(type == 0)
			selected = true;
	}

	public ContactGroup() {
		
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show here. The buddy goes into the
	 * separate buddies list.
	 */
	public ContactGroup(ArrayList members, Buddy buddy, String name, String peer) {
		groupId = null;
		this.members = members;
		buddies.add(buddy);
		this.groupName = name;
		this.extra = peer;
		type = 2;
		if(type == 0)
			selected = true;
	}
	public ContactGroup(String groupId, ChatLine member, String name, String peer) {
		this.groupId = groupId;
		members.add(member);
		this.groupName = name;
		this.extra = peer;
		type = 1;
		if(type == 0)
			selected = true;
	}

	/**
	 * Ignores null and any member already present by equals.
	 */
	public final void addMember(ChatLine member) {
		if(member == null)
			return;
		if(!members.contains(member))
			members.add(member);
	}

	public final void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public final String getGroupName() {
		return groupName;
	}

	
	public final String getGroupId() {
		return groupId;
	}

	public final void clearGroupId() {
		groupId = null;
	}
	
	public final ArrayList getMembers() {
		return members;
	}

	public final String getExtra() {
		return extra;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final int getCount() {
		return count;
	}

	/**
	 * False only while status is 1, which markOnline sets; 0 and 2 count as active.
	 */
	public final boolean isActive() {
		return status != 1;
	}

	public final void markBusy() {
		status = 2;
	}

	public final void markOnline() {
		status = 1;
	}

	public final void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public final int getSortOrder() {
		return sortOrder;
	}

	
	public final String getChatId() {
		return groupName;
	}

	public final String getName() {
		return groupName;
	}

	public final String getContactId() {
		return groupName;
	}

	public final String getId() {
		return groupId;
	}

	public final ArrayList getMessages() {
		return members;
	}

	public final ArrayList getContacts() {
		return members;
	}

	public final void setMessageCount(int count) {
		this.count = count;
	}

	public final int getSyncCount() {
		return count;
	}

	public final int getType() {
		return type;
	}

	/**
	 * Setting null also resets status to 0, whereas clearGroupId does not touch status.
	 */
	public final void setGroupId(String groupId) {
		this.groupId = groupId;
		if(groupId == null)
			status = 0;
	}
}
