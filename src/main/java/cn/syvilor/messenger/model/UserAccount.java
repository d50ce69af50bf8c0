/*
 * Account model built on Contact. It adds login and settings fields, and many alias getters and
 * setters read or write the same few fields. State changes through setStatus and setState pass
 * through showStatusNotification, while setDefaultStatus and the long constructor write state
 * directly. Every head-icon setter funnels into setAvatarBytes, which drops the cached Bitmap so
 * that getBitmap decodes the new bytes only once.
 */
package cn.syvilor.messenger.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The signed-in account: one row of the _self table. The email is the inherited id, the signature
 * the inherited statusText, the head icon the inherited avatarBytes and the state the inherited
 * state; the other names below are aliases of these fields.
 */
public final class UserAccount extends Contact {
	private String password;
	private boolean rememberPassword;
	private boolean autoLogin;
	/** Login type: 0 shows the account as visible. */
	private int type;
	/** Sound flags; bit 2 set means the contact-online sound is off. */
	private int mute;
	private String contactsVersion;
	private String contactsNicknameVersion;
	private String profileId;
	private String profileVersion;
	private long loginTime;
	private boolean noUpdateHead;
	private boolean noUpdateNickname;
	private boolean onlineContact;
	private boolean newsPool;
	/** The status field of the last profile reply. */
	private String profileStatus;
	private String photoUrl;
	private int portraitId;
	/**
	 * Decoded copy of avatarBytes; null until getBitmap runs, and reset whenever the bytes change.
	 */
	private Bitmap headBitmap;
	private Credential credential;
	/**
	 * Only addStatus adds to it; nothing here removes entries.
	 */
	private ArrayList statuses = new ArrayList();
	public int sortOrder;

	public UserAccount() {
	}

	/**
	 * Passes the first three values to Contact's constructor. type, credential, photoUrl,
	 * portraitId and profileStatus keep their defaults.
	 */
	public UserAccount(String userEmail, String displayName, String autograph, int state, String contactsVersion,
			String contactsNicknameVersion, String password, boolean autoLogin, int mute, String profileId,
			long loginTime, String profileVersion, boolean noUpdateHead, boolean noUpdateNickname,
			boolean onlineContact, boolean newsPool, boolean rmPassword) {
		super(userEmail, displayName, autograph);
		// Written directly, so loading a stored account shows no status notification.
		this.state = state;
		this.contactsVersion = contactsVersion;
		this.contactsNicknameVersion = contactsNicknameVersion;
		this.password = password;
		this.autoLogin = autoLogin;
		this.mute = mute;
		this.profileId = profileId;
		this.loginTime = loginTime;
		this.profileVersion = profileVersion;
		this.noUpdateHead = noUpdateHead;
		this.noUpdateNickname = noUpdateNickname;
		this.onlineContact = onlineContact;
		this.newsPool = newsPool;
		this.rememberPassword = rmPassword;
	}

	/**
	 * Defaults of a new account: versions "0", an empty password and signature, the message sound on.
	 */
	public final void init() {
		// id, display name, state, mute and every flag except newsPool keep their current values.
		password = "";
		statusText = "";
		contactsVersion = "0";
		contactsNicknameVersion = "0";
		profileId = "0";
		profileVersion = "0";
		newsPool = true;
		// Stamps the current time in milliseconds.
		loginTime = System.currentTimeMillis();
	}

	// The account email (Contact.id).
	public final String getUserEmail() {
		return id;
	}

	public final String getAccount() {
		return id;
	}

	public final String getAccountId() {
		return id;
	}

	public final String getAccountName() {
		return id;
	}

	public final void setAccountName(String accountName) {
		id = accountName;
	}

	public final String getUserId() {
		return id;
	}

	public final String getEmail() {
		return id;
	}

	public final String getLoginName() {
		return id;
	}

	public final String getLiveId() {
		return id;
	}

	// The password; the login calls read it as getContactId.
	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getContactId() {
		return password;
	}

	public final boolean isRememberPassword() {
		return rememberPassword;
	}

	public final boolean isRemembered() {
		return rememberPassword;
	}

	public final void setRemember(boolean remember) {
		rememberPassword = remember;
	}

	public final boolean isAutoLogin() {
		return autoLogin;
	}

	public final boolean isAutoSignIn() {
		return autoLogin;
	}

	public final boolean isLocal() {
		return autoLogin;
	}

	public final void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public final int getType() {
		return type;
	}

	public final int getLoginType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	// The presence state (Contact.state).
	public final int getStatus() {
		return state;
	}

	public final void setStatus(int status) {
		// Both setStatus and setState delegate here; this class does not write the field itself on
		// these paths.
		showStatusNotification(status);
	}

	public final void setState(int state) {
		showStatusNotification(state);
	}

	/** Sets the state to log in with, without posting the status notification. */
	public final void setDefaultStatus(int status) {
		state = status;
	}

	/** True when the account logs in (or last was) in the online state 1. */
	public final boolean isOnline() {
		// Only state 1 counts; state 2 is reported by isDoNotDisturb instead.
		return state == 1;
	}

	public final boolean isOnlineLogin() {
		return state == 1;
	}

	public final String getStatusMessage() {
		return getStateText();
	}

	public final Drawable getStatusDrawable() {
		return getTopIcon();
	}

	public final boolean isDoNotDisturb() {
		return state == 2;
	}

	// The display name.
	public final String getName() {
		return getDisplayName();
	}

	public final String getNickname() {
		return getDisplayName();
	}

	// The signature (Contact.statusText).
	public final String getAutograph() {
		return statusText;
	}

	public final String getPersonalMessage() {
		return statusText;
	}

	public final void setPersonalMessage(String personalMessage) {
		statusText = personalMessage;
	}

	public final String getSignature() {
		return statusText;
	}

	public final void setSignature(String signature) {
		statusText = signature;
	}

	public final String getProfileText() {
		return statusText;
	}

	public final void setGroupName(String status) {
		// Stored in profileStatus, which getEndTime returns.
		profileStatus = status;
	}

	public final String getEndTime() {
		return profileStatus;
	}

	/** Keeps the texts the user posted to the weibo assistant. */
	public final void addStatus(String status) {
		statuses.add(status);
	}

	// The head icon (Contact.avatarBytes).
	public final byte[] getHeadIcon() {
		return avatarBytes;
	}

	public final void setAvatarBytes(byte[] bytes) {
		avatarBytes = bytes;
		// Cleared so the next getBitmap decodes the new bytes instead of returning the previous
		// image.
		headBitmap = null;
	}

	public final void setHeadIcon(byte[] headIcon) {
		setAvatarBytes(headIcon);
	}

	public final void setAvatar(byte[] avatar) {
		setAvatarBytes(avatar);
	}

	public final void setPhoto(byte[] photo) {
		setAvatarBytes(photo);
	}

	/** Decoded once per icon; null without an icon or with undecodable data. */
	public final Bitmap getBitmap() {
		if (avatarBytes == null)
			return null;
		if (headBitmap == null)
			headBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
		return headBitmap;
	}

	public final Bitmap getHeadBitmap() {
		return getBitmap();
	}

	public final void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public final int getPortraitId() {
		return portraitId;
	}

	/** Recomputes the portrait id sent with the profile from the current head icon (0 for none). */
	public final void refreshProfile() {
		// The mask clears the sign bit, so the id is never negative and the same bytes always give
		// the same id; a hash of -5 (0xFFFFFFFB) becomes 2147483643.
		portraitId = avatarBytes == null ? 0 : Arrays.hashCode(avatarBytes) & 0x7fffffff;
	}

	// Settings flags, one _self column each.
	public final boolean isNewsPool() {
		return newsPool;
	}

	public final boolean isEnabled() {
		return newsPool;
	}

	public final void setEnabled(boolean enabled) {
		newsPool = enabled;
	}

	public final boolean isOnlineContact() {
		return onlineContact;
	}

	public final boolean isPinned() {
		return onlineContact;
	}

	public final void setPinned(boolean pinned) {
		onlineContact = pinned;
	}

	/** The presence state contacts are ordered by; RES sends it with the client's capability bits. */
	public final int getSortKey() {
		return state;
	}

	public final boolean isNoUpdateNickname() {
		return noUpdateNickname;
	}

	public final boolean isStarred() {
		return noUpdateNickname;
	}

	public final void setStarred(boolean starred) {
		noUpdateNickname = starred;
	}

	public final boolean isNoUpdateHead() {
		return noUpdateHead;
	}

	public final boolean isHidden() {
		return noUpdateHead;
	}

	public final void setHidden(boolean hidden) {
		noUpdateHead = hidden;
	}

	public final int getMute() {
		return mute;
	}

	public final void addStatusFlags(int flags) {
		// ORs the bits in: mute 1 with flags 2 becomes 3.
		mute |= flags;
	}

	public final void clearStatusFlags(int flags) {
		// Clears only the given bits: mute 3 with flags 2 becomes 1.
		mute &= ~flags;
	}

	public final boolean isAway() {
		// Tests the value 2, so mute 3 gives true and mute 4 gives false; isMuted runs the same
		// test.
		return (mute & 2) != 0;
	}

	public final boolean isMuted() {
		return (mute & 2) != 0;
	}

	// Versions and login time.
	public final String getContactsVersion() {
		return contactsVersion;
	}

	public final String getContactsNicknameVersion() {
		return contactsNicknameVersion;
	}

	public final String getProfileId() {
		return profileId;
	}

	public final String getProfileVersion() {
		return profileVersion;
	}

	public final long getLoginTime() {
		return loginTime;
	}

	public final void setLastLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	// The weibo assistant's access token.
	public final Credential getCredential() {
		return credential;
	}

	public final void setCredential(Credential credential) {
		this.credential = credential;
	}

	public final Credential getWeiboCredential() {
		return credential;
	}

	public final void setWeiboCredential(Credential credential) {
		this.credential = credential;
	}
}
