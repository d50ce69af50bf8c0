/*
 * A contact-list entry that adds e-mail, phone, remark, note, VIP flag, rank and group names to
 * Contact and keeps per-group online counts current. Status changes go through
 * showStatusNotification or setStatusTracked, and setState routes there too. These methods touch a
 * ContactRegistry's onlineCount only when the state crosses between offline (0) and any other
 * value. The two update methods take server values where a blank string keeps the old one, and
 * they set the public changed flag. Avatar bytes are decoded lazily into two cached bitmaps, which
 * setAvatarBytes clears, and many getters are extra names for the same fields.
 */
package cn.syvilor.messenger.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.support.BitmapTools;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;

import java.io.Serializable;

public final class Buddy extends Contact implements Serializable, Comparable {
	public boolean selected = false;
	private String email;
	private String phone;
	private String remark = "";
	private String note;
	private boolean vip;
	private int rank;
	/**
	 * Initialised while rank is still 0, so a Buddy built by the no-argument or three-argument
	 * constructor starts with an empty array, and the group loops do nothing.
	 */
	private String[] groups = new String[rank];
	/**
	 * Not serialized. After deserialization both are null, and the getters decode them again from
	 * avatarBytes.
	 */
	private transient Bitmap avatarBitmap, bigAvatarBitmap;
	private int groupIndex;
	private int clientType;
	public boolean changed = false;
	public int order = 0;

    public Buddy() {
		
	}

	/**
	 * Each blank or whitespace-only string leaves its field unset, so the e-mail and phone stay
	 * null. A null string throws NullPointerException at trim().
	 */
	public Buddy(String email, String id, String displayName, String phone, boolean vip, int rank, String[] groups) {
		if (!"".equals(id.trim())) {
			this.id = id;
		}
		if (!"".equals(displayName.trim())) {
			this.displayName = displayName;
		}
		if (!"".equals(email.trim())) {
			this.email = email;
		}
		if (!"".equals(phone.trim())) {
			this.phone = phone;
		}
		this.vip = vip;
		this.rank = rank;
		this.groups = groups;
	}

	private Buddy(String username, String nickname, String phone, String signature, boolean vip, String email, byte[] avatarBytes, String note) {
		super(username, nickname, signature, avatarBytes);
		this.vip = vip;
		if(StringUtils.isNotEmpty(phone))
			this.phone = phone;
		this.email = email;
		this.note = note;
	}
	public Buddy(String username, String nickname, String phone, String signature, boolean vip, String email, byte[] avatarBytes, String note, String[] groups) {
		this(username,nickname,phone,signature,vip,email,avatarBytes,note);
		this.groups = groups;
	}
	public Buddy(String id, String displayName, String statusText) {
		super(id, displayName, statusText);
	}

	/**
	 * Replaces Contact's version, so no status notification is posted here. Example: a change from
	 * state 0 to 2 adds one to every group of this buddy found in CoreControler.groupMap; 2 to 1
	 * changes nothing; 1 to 0 subtracts one, never going below 0. Groups not found in the map are
	 * skipped.
	 */
	public final synchronized void showStatusNotification(int status) {
		DebugLog.logVerbose("begin synchronized setState");
		if (status != 0) {
			if (state == 0) {
				for (int i = 0; i < groups.length; i++) {
					ContactRegistry g = (ContactRegistry)CoreControler.groupMap.get(groups[i]);
					if (g != null)
						g.onlineCount++;
				}
			}
		} else if (state != 0) {
			for (int i = 0; i < groups.length; i++) {
				ContactRegistry g = (ContactRegistry)CoreControler.groupMap.get(groups[i]);
				if (g != null && g.onlineCount > 0)
					g.onlineCount--;
			}
		}
		this.state = status;
		DebugLog.logVerbose("after synchronized setState");
	}

	/**
	 * Applies the same offline/online transition rule as showStatusNotification(int), but only to
	 * the one registry passed in, which must not be null.
	 */
	public final synchronized void setStatusTracked(int status, ContactRegistry g) {
		DebugLog.logVerbose("begin synchronized setState");
		if (status != 0) {
			if (state == 0) {
				g.onlineCount++;
			}
		} else if (state != 0) {
			g.onlineCount--;
		}
		this.state = status;
		DebugLog.logVerbose("after synchronized setState");
	}

	/**
	 * Always marks the buddy changed, even when every value is blank. A rank of 0 keeps both rank
	 * and groups; any other rank replaces both.
	 */
	public final void updateInfo(String newId, String newDisplayName, String newPhone, int newRank, String[] newGroups) {
		changed = true;
		if (!"".equals(newId.trim())) {
			id = newId;
		}
		if (!"".equals(newDisplayName.trim())) {
			displayName = newDisplayName;
		}
		if (!"".equals(newPhone.trim())) {
			phone = newPhone;
		}
		if(newRank != 0) {
			rank = newRank;
			groups = newGroups;
		}
	}

	/**
	 * Works like updateInfo, but changed ends true only if a field was replaced or the VIP flag
	 * differs. For example, all strings blank, rank 0 and the same vip leave changed false, which
	 * also resets a true left by an earlier update.
	 */
	public final void updateInfoFull(String newId, String newDisplayName, String newPhone, boolean vip, int newRank, String[] newGroups) {
		
		boolean change = false;
		if (!"".equals(newId.trim())) {
			id = newId;
			change = true;
		}
		if (!"".equals(newDisplayName.trim())) {
			displayName = newDisplayName;
			change = true;
		}
		if (!"".equals(newPhone.trim())) {
			phone = newPhone;
			change = true;
		}
		if(newRank != 0) {
			rank = newRank;
			groups = newGroups;
			change = true;
		}
        if (change || this.vip != vip) {
            this.vip = vip;
            changed = true;
		} else {
			changed = false;
		}
	}

	public final void setVip(boolean vip) {
		this.vip = vip;
	}

	
	/**
	 * Drops both cached bitmaps, stores the bytes and decodes the small bitmap at once; the big
	 * one is rebuilt on the next getBigAvatar. The array must be non-null, since its length is
	 * read.
	 */
	public final void setAvatarBytes(byte[] avatarGraph) {
	    if(avatarBitmap != null) avatarBitmap = null;
	    bigAvatarBitmap = null;

		super.setAvatarBytes(avatarGraph);
		avatarBitmap = BitmapFactory.decodeByteArray(this.avatarBytes, 0, this.avatarBytes.length);
	}
	
	public final void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}


	public final byte[] getAvatarBytes() {
		return this.avatarBytes;
	}
	/**
	 * Orders by state number alone, ascending, so buddies with equal state compare as 0 whatever
	 * their names. The argument must be a Buddy.
	 */
	public final int compareTo(Object o) {
		Buddy r = (Buddy) o;
		return state > r.state ? 1 : state < r.state ? -1 : 0;
	}

	public final int getState() {
		return state;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	public final void setEmail(String email) {
		this.email = email;
	}
	public final void setPhone(String phone) {
		this.phone = phone;
	}
	public final void setNote(String note) {
		this.note = note;
	}

	public final String getRemark() {
		return remark;
	}

	/**
	 * Null while no avatar bytes are set; otherwise the bitmap is decoded once and cached until
	 * setAvatarBytes runs.
	 */
	public final Bitmap getAvatarBitmap() {
		if (avatarBytes == null) {
			return null;
		} else {
			if (avatarBitmap == null) {
				avatarBitmap = BitmapFactory.decodeByteArray(this.avatarBytes, 0, this.avatarBytes.length);
			}
			return avatarBitmap;
		}
	}

	/**
	 * Decoded and scaled once, then cached until setAvatarBytes runs.
	 */
	public final Bitmap getBigAvatar() {
		if (avatarBytes == null) {
			return null;
		} else {
			if (bigAvatarBitmap == null) {
				bigAvatarBitmap = BitmapFactory.decodeByteArray(this.avatarBytes, 0, this.avatarBytes.length);
				bigAvatarBitmap = BitmapTools.createBigAvatar(bigAvatarBitmap);
			}
			return bigAvatarBitmap;
		}
	}

	public final boolean isVip() {
		return vip;
	}

	public final String[] getGroups() {
		return groups;
	}

	
	public final String getEmail() {
		return email;
	}

	public final String getPhone() {
		return phone;
	}

	public final String getNote() {
		return note;
	}

	// Names callers use for the fields above. The id is the account (userEmail column), the
	// email the contactId column, the phone the display pinyin, the note the tile hash.
	public final String getAccount() {
		return id;
	}

	public final String getUserEmail() {
		return id;
	}

	public final String getUserId() {
		return id;
	}

	/** The display name RCR gives (its third field), shown in the rows. */
	public final String getName() {
		return getDisplayName();
	}

	/**
	 * Both setName and setDescription write the id, not the display name.
	 */
	public final void setName(String name) {
		setId(name);
	}

	public final void setDescription(String description) {
		setId(description);
	}

	public final String getAlias() {
		return getDisplayName();
	}

	public final void setAlias(String alias) {
		setDisplayName(alias);
	}

	public final String getContactId() {
		return email;
	}

	public final String getDisplayPinyin() {
		return phone;
	}

	public final String getAutograph() {
		return getStatusText();
	}

	public final String getSignature() {
		return getStatusText();
	}

	public final void setSignature(String signature) {
		setStatusText(signature);
	}

	public final String getNickname() {
		return remark;
	}

	public final void setNickname(String nickname) {
		setRemark(nickname);
	}

	/**
	 * Reads the VIP flag.
	 */
	public final boolean isBlocked() {
		return vip;
	}

	public final String getTileHash() {
		return note;
	}

	public final String getAvatar() {
		return note;
	}

	public final String[] getGroupIds() {
		return groups;
	}

	public final int getStatus() {
		return state;
	}

	/**
	 * Goes through showStatusNotification, so group online counts follow the new state.
	 */
	public final void setState(int state) {
		showStatusNotification(state);
	}

	public final int getStatusIcon() {
		return getStateIconSmall();
	}

	public final int getStateIconRes() {
		return getStateIcon();
	}

	public final void showStatusNotification(int status, ContactRegistry g) {
		setStatusTracked(status, g);
	}

	public final void setRank(int rank) {
		this.rank = rank;
	}

	public final void setClientType(int clientType) {
		this.clientType = clientType;
	}
}
