/*
 * Wraps one writable SQLite database that holds every account in _self and, for the current user,
 * tables for groups, contact details, group links, avatars and chat lines, whose names the helper
 * supplies. Callers get the shared object from getInstance and must call prepareUserTables or
 * createUser first, because every per-user query builds its SQL from the helper's current table
 * names. Chat lines go in through saveMessages as recent rows, which loadChats and
 * loadRecentMessages read. clearLastMessages turns those rows into history, which the paging, day
 * and count queries read, and saveMessages with asHistory deletes them and writes history rows
 * instead. Group and contact writers fill the group, detail, link and avatar tables together, and
 * loadGroups joins them back into ContactRegistry objects. Passwords are encrypted with
 * BlockCipher on write and decrypted on read.
 */
package cn.syvilor.messenger.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.database.DatabaseHelper;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.support.BlockCipher;
import cn.syvilor.messenger.support.DateUtil;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Single shared access point to the app's SQLite database. Per-user table names come from the
 * helper, while _self holds every account. In the chat table, islast 1 marks the recent messages
 * that loadChats groups per contact, and islast 0 marks the history read page by page.
 */
public final class ChatDatabase {
	/**
	 * Created lazily by the first getInstance call and kept for the life of the process.
	 */
	private static ChatDatabase instance;

	/**
	 * Supplies the table names and CREATE statements for the current user; setUserTables and
	 * buildCreateSql change what every later query targets.
	 */
	private DatabaseHelper helper;

	/**
	 * Opened once in the constructor and never closed here, so every method shares this one
	 * connection and its transactions.
	 */
	private SQLiteDatabase database;

	/**
	 * getWritableDatabase opens the database file, or creates it, before any query can run; the
	 * null assignments above are overwritten right away.
	 */
	private ChatDatabase(Context context) {
		helper = null;
		database = null;
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Only the first call's context is used; once the instance exists, later contexts are ignored.
	 */
	public static ChatDatabase getInstance(Context context) {
		if (instance == null)
			instance = new ChatDatabase(context);
		return instance;
	}

	/**
	 * Concatenates the parts in order with no separators, so each caller supplies its own spaces,
	 * commas and dots. The full SQL is written to the verbose log before it is returned.
	 */
	private static String joinSql(String... parts) {
		StringBuffer buffer = new StringBuffer();
		int count = parts.length;
		for (int i = 0; i < count; i++) { 
			String part = parts[i];
			buffer.append(part);
		}
		String sql = buffer.toString();
		DebugLog.logVerbose("SqlBuilder() = " + sql);
		return sql;
	}

	/**
	 * Returns one UserAccount per _self row in cursor order, or an empty list when the table has
	 * no rows.
	 */
	public final ArrayList loadSelfAccounts() {
		String sql = "SELECT * FROM _self";
		// The query runs before the try block, so the finally only has to close a cursor that
		// already exists.
		Cursor cursor = database.rawQuery(sql, null);
		ArrayList accounts = new ArrayList();
		try {
			// Column positions are looked up once and reused for every row; a missing column
			// yields -1, and reading -1 fails inside the loop.
			int emailIndex = cursor.getColumnIndex("userEmail");
			int passwordIndex = cursor.getColumnIndex("password");
			int autoLoginIndex = cursor.getColumnIndex("isAutoLogin");
			int muteIndex = cursor.getColumnIndex("isMute");
			int stateIndex = cursor.getColumnIndex("state");
			int displayNameIndex = cursor.getColumnIndex("displayName");
			int autographIndex = cursor.getColumnIndex("autograph");
			int loginTimeIndex = cursor.getColumnIndex("loginTime");
			int contactsVersionIndex = cursor.getColumnIndex("contactsVersion");
			int nicknameVersionIndex = cursor.getColumnIndex("contactsNicknameVersion");
			int profileVersionIndex = cursor.getColumnIndex("profileVersion");
			int profileIdIndex = cursor.getColumnIndex("profileId");
			int rmPasswordIndex = cursor.getColumnIndex("isRmPassword");
			int noUpdateHeadIndex = cursor.getColumnIndex("noUpdateHead");
			int noUpdateNicknameIndex = cursor.getColumnIndex("noUpdateNickname");
			int onlineContactIndex = cursor.getColumnIndex("onlineContact");
			int newsPoolIndex = cursor.getColumnIndex("newsPool");
			while (cursor.moveToNext()) {
				String userEmail = cursor.getString(emailIndex);
				// The password column holds bytes encrypted with the default key; they are
				// decrypted and turned into a String with the platform charset, the reverse of
				// getBytes in saveContact and insertSelf.
				String password = new String(BlockCipher.decrypt(
						cursor.getBlob(passwordIndex), BlockCipher.defaultKey));
				// Flags are stored as integers, and only the value 1 counts as true below; 0 or
				// any other number becomes false. mute and state are passed on as raw ints.
				int autoLogin = cursor.getInt(autoLoginIndex);
				int mute = cursor.getInt(muteIndex);
				int state = cursor.getInt(stateIndex);
				String displayName = cursor.getString(displayNameIndex);
				String autograph = cursor.getString(autographIndex);
				long loginTime = cursor.getLong(loginTimeIndex);
				String contactsVersion = cursor.getString(contactsVersionIndex);
				String contactsNicknameVersion = cursor.getString(nicknameVersionIndex);
				String profileVersion = cursor.getString(profileVersionIndex);
				String profileId = cursor.getString(profileIdIndex);
				int rmPassword = cursor.getInt(rmPasswordIndex);
				int noUpdateHead = cursor.getInt(noUpdateHeadIndex);
				int noUpdateNickname = cursor.getInt(noUpdateNicknameIndex);
				int onlineContact = cursor.getInt(onlineContactIndex);
				int newsPool = cursor.getInt(newsPoolIndex);
				// Argument order here must match the UserAccount constructor, which differs from
				// the column order read above; getLastLoginAccount calls it with the same order.
				UserAccount account = new UserAccount(userEmail, displayName, autograph, state,
						contactsVersion, contactsNicknameVersion, password, autoLogin == 1, mute, profileId, loginTime, profileVersion,
						noUpdateHead == 1, noUpdateNickname == 1, onlineContact == 1, newsPool == 1, rmPassword == 1);
				accounts.add(account);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return accounts;
	}

	/**
	 * Returns one page of the contact's history (islast 0) rows. It leaves out the rows whose time
	 * starts with year-monthDay (today's rows); queryHistory returns exactly
	 * those rows. LIMIT offset,count with offset 20 and count 10 yields rows 21 to 30. Each entry
	 * is a map of email, message, time and type as strings. Type 0 maps to selfEmail and any other
	 * type to contactEmail. A % or _ inside either pattern acts as a LIKE wildcard.
	 */
	public final List queryHistoryPage(int offset, int count, String contactId,
			String contactEmail, String selfEmail, String year,
			String monthDay) {
	    Cursor cursor = null;
		List messages = new ArrayList();
		try {
			// The inner select collects the _IDs of this contact's rows for the given day. The
			// outer select keeps the contact's history rows that are not in that set and then
			// applies LIMIT to them. Offset and count are bound as text, and SQLite reads them as
			// numbers.
			cursor = database.rawQuery("SELECT * FROM (SELECT * FROM " + helper.chatTable +
			   " where " +  helper.chatTable + ".islast = 0 AND "+ " contactId = ? AND _ID NOT IN (select _ID " +
				  " FROM "+ helper.chatTable + " where contactId = ? and time like ? AND time like ? " +
					" ORDER BY "+ helper.chatTable+"._ID )) LIMIT ?,? "
			 , new String[] { contactId, contactId, 
					year + "%", year + "-" + monthDay + "%",
					String.valueOf(offset), String.valueOf(count) });
		 
				// Only message, time and type are read; the contact email in each map comes from
				// the arguments, not from the row.
				int messageIndex = cursor.getColumnIndex("message");
				int timeIndex = cursor.getColumnIndex("time");
				int typeIndex = cursor.getColumnIndex("type");
				while (cursor.moveToNext()) {
					HashMap row = new HashMap();
					String message = cursor.getString(messageIndex);
					String time = cursor.getString(timeIndex);
					Integer type = Integer.valueOf(cursor.getInt(typeIndex));
					if (type.intValue() == 0)
						row.put("email", selfEmail);
					else
						row.put("email", contactEmail);
					row.put("message", message);
					row.put("time", time);
					row.put("type", type + "");
					messages.add(row);
				}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messages;
	}

	/**
	 * Returns history rows whose time starts with year-monthDay, in _ID
	 * order. The maps are built as in queryHistoryPage.
	 */
	public final List queryHistory(String contactId,
			String contactEmail, String selfEmail, String year,
			String monthDay) {
		Cursor cursor = null;
		List messages = new ArrayList();
		try {
			// Both LIKE patterns are applied, and any time matching "year-monthDay%" also matches
			// "year%". Recent rows (islast 1) are excluded, so a day's messages appear here only
			// after they are moved to history.
			cursor = database.rawQuery("SELECT * FROM "+ helper.chatTable + " WHERE " + helper.chatTable + ".islast = 0 AND "+ 
					 helper.chatTable + ".contactId = ? AND " + helper.chatTable + 
					 ".time like ? AND "+ helper.chatTable +".time like ? ORDER BY "+ helper.chatTable+"._ID",
					new String[] { contactId, year + "%",
					 year + "-" + monthDay + "%" });
		 
				int messageIndex = cursor.getColumnIndex("message");
				int timeIndex = cursor.getColumnIndex("time");
				int typeIndex = cursor.getColumnIndex("type");
				while (cursor.moveToNext()) {
					HashMap row = new HashMap();
					String message = cursor.getString(messageIndex);
					String time = cursor.getString(timeIndex);
					Integer type = Integer.valueOf(cursor.getInt(typeIndex));
					if (type.intValue() == 0) {
						row.put("email", selfEmail);
					}else
						row.put("email", contactEmail);
					row.put("message", message);
					row.put("time", time);
					row.put("type", type + "");
					messages.add(row);
				}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Moves every recent row of the account into history at once, for all of its contacts and not
	 * only the contact of chatData.
	 */
	public final void clearLastMessages(ContactGroup chatData) {
		String sql = "UPDATE " + helper.chatTable + " SET islast = 0 WHERE islast=1 AND userEmail=? ";
		Object[] args = new Object[1];
		// getExtra is used as the userEmail value to match, so chatData must carry the account
		// email there.
		args[0] = chatData.getExtra();
		database.execSQL(sql, args);
	}

	/**
	 * Stores the messages of chatData under its group name as contactId. With asHistory set, the
	 * contact's islast 1 rows are deleted and the messages are written as history (islast 0).
	 * Otherwise they are added as recent rows (islast 1). A message is skipped when a row with the
	 * same contactId, userEmail, message, filesize, type and islast already exists. Time is not
	 * compared, so the same text sent twice is stored once, and a repeat inside the same batch is
	 * skipped as well.
	 */
	public final void saveMessages(ContactGroup chatData, String userEmail,
			boolean asHistory) {
		ArrayList messages = chatData.getMembers();
		int count = messages.size();
		String contactId = chatData.getGroupName();
		// Deleting the contact's recent rows first means that, with asHistory set, the batch
		// replaces the recent view of this contact instead of adding to it.
		if (asHistory) {
			String sql = "DELETE FROM " + helper.chatTable + " WHERE contactId = ? AND islast=1";
			String[] args = new String[1];
			args[0] = contactId;
			database.execSQL(sql, args);
		}
		for (int j = 0; j < count; j++) {
			ChatLine chatMessage = (ChatLine) messages.get(j);
			// The duplicate check looks for the islast value about to be written: "0" with asHistory
			// and "1" without.
			Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM "
							+ helper.chatTable
							+ " WHERE contactId = ? and userEmail = ? and message = ? and filesize = ?  and type = ? and islast = ? ",
					new String[] { contactId, userEmail, chatMessage.getMessage(),
							new StringBuilder(String.valueOf(chatMessage.getFileSize()))
									.toString(),
							new StringBuilder(String.valueOf(chatMessage.getType()))
									.toString(), asHistory ? "0" : "1" });
			// COUNT(*) always returns one row, so existing is the number of matching rows, and any
			// value above zero skips the message.
			int existing = 0;
			if (cursor.moveToFirst())
				existing = cursor.getInt(0);
			cursor.close();
			if (existing > 0)
				continue;
			// The two branches write the same columns. History rows pass every value as text
			// through execSQL, while recent rows pass filesize and type as numbers through
			// ContentValues.
			if (asHistory) {
				Object[] insertArgs = new Object[7];
				insertArgs[0] = contactId;
				insertArgs[1] = userEmail;
				insertArgs[2] = chatMessage.getMessage();
				insertArgs[3] = new StringBuilder(String.valueOf(chatMessage
						.getFileSize())).toString();
				insertArgs[4] = DateUtil.format(chatMessage.getTime());
				insertArgs[5] = new StringBuilder(String.valueOf(chatMessage
						.getType())).toString();
				insertArgs[6] = "0";
				database.execSQL(
						"INSERT INTO "
								+ helper.chatTable
								+ "(contactId,userEmail, message, filesize,time,type,islast) VALUES(?,?,?,?,?,?,?)",
						insertArgs);
			} else {
				// time is stored in the DateUtil.format text form; loadChats and
				// loadRecentMessages parse it back with the pattern yyyy-M-dd HH:mm:ss and use the
				// current time when parsing fails.
				ContentValues values = new ContentValues();
				values.put("contactId", contactId);
				values.put("userEmail", userEmail);
				values.put("message", chatMessage.getMessage());
				values.put("filesize",
						Float.valueOf(chatMessage.getFileSize()));
				values.put("time",
						DateUtil.format(chatMessage.getTime()));
				values.put("type",
						Integer.valueOf(chatMessage.getType()));
				values.put("islast", "1");
				database.insert(
						helper.chatTable,
						"contactId, userEmail, message, filesize, time, type, islast",
					 values);
				DebugLog.logVerbose("insert message=" + chatMessage.getMessage()
						+ ",time=" + DateUtil.format(chatMessage.getTime()));
			}
		}
	}

	/**
	 * Does nothing when no account is logged in, because the group row is keyed by that account's
	 * email.
	 */
	public final void saveGroup(ContactRegistry groupRegister) {
		if (CoreControler.account == null)
			return;
		// The transaction wraps a single insert; an exception still propagates after
		// endTransaction rolls back.
		database.beginTransaction();
		try {
			String[] args = new String[3];
			args[0] = groupRegister.getGroupName();
			args[1] = groupRegister.getGroupId();
			args[2] = CoreControler.account.getUserEmail();
			database.execSQL("INSERT INTO " + helper.groupsDetailTable
					+ "  (groupName,groupId ,userEmail) values ( ?,?,?)",
					args);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Updates the existing _self row for the account's email and never inserts one; if no row has
	 * that email, nothing changes. insertSelf must run first for a new account.
	 */
	public final void saveContact(UserAccount account) {
		// Without a head icon, the first branch leaves the stored headIcon column as it is; with
		// one, the second branch also overwrites it. Both branches bind 16 SET values in the same
		// order, plus the email last.
		if (account.getHeadIcon() == null) {
			Object[] args = new Object[17];
			args[0] = Integer
					.valueOf(account.isAutoLogin() ? 1 : 0);
			args[1] = Integer.valueOf(account
					.isRememberPassword() ? 1 : 0);
			// getPassword must not be null, since getBytes is called on it before encryption.
			args[2] = BlockCipher.encrypt(account
					.getPassword().getBytes(), BlockCipher.defaultKey);
			args[3] = Integer.valueOf(account
					.getState());
			args[4] = Integer.valueOf(account.getMute());
			args[5] = account.getContactsVersion();
			args[6] = account.getContactsNicknameVersion();
			args[7] = account.getDisplayName();
			args[8] = account.getAutograph();
			args[9] = Long.valueOf(account.getLoginTime());
			args[10] = account.getProfileId();
			args[11] = account.getProfileVersion();
			args[12] = Integer
					.valueOf(account.isNoUpdateHead() ? 1 : 0);
			args[13] = Integer
					.valueOf(account.isNoUpdateNickname() ? 1 : 0);
			args[14] = Integer
					.valueOf(account.isOnlineContact() ? 1 : 0);
			args[15] = Integer
					.valueOf(account.isNewsPool() ? 1 : 0);
			args[16] = account.getUserEmail();
			// The SET order must match args 0 to 15, and args 16 fills the WHERE email.
			database.execSQL(
					"UPDATE _self SET "
							+ "isAutoLogin=?, "
							+ "isRmPassword=?, "
							+ "password=?, "
							+ "state=?, "
							+ "isMute=?, "
							+ "contactsVersion=?, "
							+ "contactsNicknameVersion=?, "
							+ "displayName=?, "
							+ "autograph=?, "
							+ "loginTime=?, "
							+ "profileId=?, "
							+ "profileVersion=?,"
							+ "noUpdateHead=?, "
							+ "noUpdateNickname=?, "
							+ "onlineContact=?, "
							+ "newsPool=? "
							+ "WHERE userEmail=?",
					args);
		} else {
			Object[] args = new Object[18];
			args[0] = Integer.valueOf(account
					.isAutoLogin() ? 1 : 0);
			args[1] = Integer.valueOf(account
					.isRememberPassword() ? 1 : 0);
			args[2] = BlockCipher.encrypt(account
					.getPassword().getBytes(), BlockCipher.defaultKey);
			args[3] = Integer.valueOf(account
					.getState());
			args[4] = Integer.valueOf(account.getMute());
			args[5] = account.getContactsVersion();
			args[6] = account.getContactsNicknameVersion();
			args[7] = account.getDisplayName();
			args[8] = account.getAutograph();
			args[9] = Long.valueOf(account.getLoginTime());
			args[10] = account.getProfileId();
			args[11] = account.getProfileVersion();
			args[12] = Integer
					.valueOf(account.isNoUpdateHead() ? 1 : 0);
			args[13] = Integer
					.valueOf(account.isNoUpdateNickname() ? 1 : 0);
			args[14] = Integer
					.valueOf(account.isOnlineContact() ? 1 : 0);
			args[15] = Integer
					.valueOf(account.isNewsPool() ? 1 : 0);
			// The icon bytes are bound as a blob ahead of the email, which matches the "headIcon=?
			// WHERE userEmail=?" end of this statement.
			args[16] = account.getHeadIcon();
			args[17] = account.getUserEmail();
			database.execSQL(
					"UPDATE _self SET " + "isAutoLogin=?, "
							+ "isRmPassword=?, " + "password=?, " + "state=?, "
							+ "isMute=?, " + "contactsVersion=?, "
							+ "contactsNicknameVersion=?, " + "displayName=?, "
							+ "autograph=?, " + "loginTime=?, " + "profileId=?, "
							+ "profileVersion=?," + "noUpdateHead=?, "
							+ "noUpdateNickname=?, " + "onlineContact=?, "
							+ "newsPool=? ," + "headIcon=? WHERE userEmail=?",
					args);
		}
		String message = "------------------UpdateSelf In Table _self And ContactNickNameVersion is"
				+ account.getContactsNicknameVersion()
				+ "---------------------------------";
		DebugLog.logVerbose(message);
	}

	/**
	 * Points the helper at this user's tables without creating them; use createUser when the
	 * tables may not exist yet.
	 */
	public final void prepareUserTables(String userEmail) {
		helper.setUserTables(userEmail);
	}

	/**
	 * An empty or null email does nothing. Otherwise only the group row with both this groupId and
	 * userEmail is deleted.
	 */
	public final void removeMemberFromGroup(String groupId, String email) {
		if (StringUtils.isNotEmpty(email)) {
			database.beginTransaction();
			try {
				Object[] args = new Object[2];
				args[0] = groupId;
				args[1] = email;
				database.execSQL(
						"DELETE FROM " + helper.groupsDetailTable + " WHERE "
								+ "groupId = ? AND userEmail = ?", args);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Writes the state of the given groups without a transaction, so each statement takes effect
	 * on its own. Group names are updated by groupId and email. Buddies marked selected are
	 * inserted and buddies marked changed are updated, and each flag is cleared afterwards.
	 */
	public final void updateGroups(String email, ArrayList groups) {
		for (int i = 0; i < groups.size(); i++) {
			ContactRegistry registry = (ContactRegistry) groups.get(i);
			String[] groupArgs = new String[3];
			groupArgs[0] = registry.getGroupName();
			groupArgs[1] = registry.getGroupId();
			groupArgs[2] = email;
			database.execSQL(
					"UPDATE " + helper.groupsDetailTable + " SET "
							+ "groupName = ? " + "WHERE " + "groupId = ? AND "
							+ "userEmail = ?", groupArgs);

			// The buddies are copied into a list so they can be read by index; the loop covers
			// every contact in the registry.
			int memberCount = registry.contacts.size();
			ArrayList buddiesList = new ArrayList(registry.contacts.values());
			for (int j = 0; j < memberCount; j++) {
				Buddy buddy = (Buddy) buddiesList.get(j);

				// A selected buddy is treated as new: it gets a detail row, a group link and an
				// avatar row, in that order.
				if (buddy.selected) {
					// All three inserts share one try block, and any exception is dropped. If the
					// first insert fails, the other two are skipped, and selected is still cleared
					// below, so the buddy is not retried on the next call.
					try {
						String SQL = "INSERT INTO " + helper.contactsDetailTable
								+ "(contactId, userEmail, displayName, nickname, autograph, isBlock, dispinyin) "
								+ "VALUES(?,?,?,?,?,?,?)";
						database.execSQL(
								SQL,
								new Object[] { buddy.getContactId(), buddy.getUserEmail(),
										buddy.getDisplayName(), buddy.getNickname(),
										buddy.getAutograph(),
										Integer.valueOf(buddy.isBlocked() ? 1 : 0),
										buddy.getDisplayPinyin() });
						DebugLog.logVerbose("INSERT INTO "
								+ helper.contactsDetailTable + "contactId = "
								+ buddy.getContactId() + " , userEmail =" + buddy.getUserEmail()
								+ ", displayName =" + buddy.getDisplayName() + ", nickname="
								+ buddy.getNickname() + ", autograph=  " + buddy.getAutograph()
								+ ", isBlock= " + (buddy.isBlocked() ? 1 : 0)
								+ ",dispinyin=" + buddy.getDisplayPinyin());
						SQL = "INSERT INTO " + helper.contactsGroupsTable
								+ "(contactId, groupId, userEmail) "
								+ "VALUES(?,?,?)";
						// The group link uses the buddy's first group id, not the id of the
						// registry being walked, so getGroupIds must return at least one entry.
						database.execSQL(SQL, new Object[] { buddy.getContactId(),
								buddy.getGroupIds()[0], email });
						SQL = "INSERT INTO " + helper.headpicTable
								+ "(contactId, tileHash) " + "VALUES(?,?)";
						database.execSQL(SQL, new Object[] { buddy.getContactId(),
								buddy.getTileHash() });
					} catch (Exception ex) {
					}

					// Clearing the flag after the writes keeps a later call from inserting the
					// same buddy again.
					buddy.selected = false;
				} else {
				  // A changed buddy whose display name is null is not written, and its changed
				  // flag stays set.
				  if (buddy.changed && buddy != null
						&& buddy.getDisplayName() != null) {
						String SQL = "UPDATE " + helper.contactsDetailTable
								+ " SET " + "displayName=?, "
								+ "disPinyin=?, " + "autograph=?, "
								+ "nickname=?, " + "isBlock=? "
								+ "WHERE contactId = ?";
						// The detail and avatar updates match on contactId alone, with no email
						// filter, so every row with that contactId is updated.
						database.execSQL(SQL, new Object[] { buddy.getDisplayName(),
								buddy.getDisplayPinyin(), buddy.getAutograph(),
								buddy.getNickname(),
								Integer.valueOf(buddy.isBlocked() ? 1 : 0),
								buddy.getContactId() });
						DebugLog.logVerbose("UPDATE "
								+ helper.contactsDetailTable + " SET "
								+ "displayName=" + buddy.getDisplayName() + ", "
								+ "disPinyin=" + buddy.getDisplayPinyin() + ", "
								+ "autograph= " + buddy.getAutograph() + "nickname= "
								+ buddy.getNickname() + ", " + "isBlock=  "
								+ (buddy.isBlocked() ? 1 : 0) + ","
								+ "WHERE contactId = " + buddy.getContactId());

						SQL = "UPDATE " + helper.headpicTable + " SET "
								+ "tileHash=? " + "WHERE contactId = ?";
						database.execSQL(SQL, new Object[] { buddy.getTileHash(),
								buddy.getContactId() });

						buddy.changed = false;
					}
				}
			}
		}
	}

	/**
	 * Replaces only the icon column of the account's _self row; no row changes when the email is
	 * absent.
	 */
	public final void updateSelfHeadIcon(String userEmail,
			byte[] headIcon) {
		String sql = "UPDATE _self SET headIcon=? WHERE userEmail=?";
		Object[] args = new Object[2];
		args[0] = headIcon;
		args[1] = userEmail;
		database.execSQL(sql, args);
	}

	/**
	 * Writes the isBlock flag as 1 or 0 on every detail row with this contactId.
	 */
	public final void updateVip(boolean isBlock, String contactId) {
		String sql = "UPDATE " + helper.contactsDetailTable + " SET "
				+ "isBlock = ? " + "WHERE contactId = ?";
		Object[] args = new Object[2];
		args[0] = Integer.valueOf(isBlock ? 1 : 0);
		args[1] = contactId;
		database.execSQL(sql, args);
	}

	/**
	 * Returns the account with the largest loginTime, or null when _self is empty.
	 */
	public final UserAccount getLastLoginAccount() {
		Cursor cursor = null;
		UserAccount account = null;
		try {
			// When several rows share the largest loginTime, moveToFirst takes whichever row
			// SQLite returns first.
			String sql = "SELECT * FROM _self WHERE loginTime=(SELECT MAX(loginTime) FROM _self )";
			cursor = database.rawQuery(sql, null);

			// Each column index is looked up as the value is read; the decoding matches
			// loadSelfAccounts field for field.
			if (cursor.moveToFirst()) {
				String userEmail = cursor.getString(cursor
						.getColumnIndex("userEmail"));
				String pwd = new String(BlockCipher.decrypt(
						cursor.getBlob(cursor.getColumnIndex("password")),
						BlockCipher.defaultKey));
				int isAutoLogin = cursor.getInt(cursor
						.getColumnIndex("isAutoLogin"));
				int mute = cursor.getInt(cursor.getColumnIndex("isMute"));
				int state = cursor.getInt(cursor.getColumnIndex("state"));
				String displayName = cursor.getString(cursor
						.getColumnIndex("displayName"));
				String autograph = cursor.getString(cursor
						.getColumnIndex("autograph"));
				long loginTime = cursor.getLong(cursor
						.getColumnIndex("loginTime"));
				String contactsVersion = cursor.getString(cursor
						.getColumnIndex("contactsVersion"));
				String contactsNicknameVersion = cursor.getString(cursor
						.getColumnIndex("contactsNicknameVersion"));
				String profileVersion = cursor.getString(cursor
						.getColumnIndex("profileVersion"));
				String profileId = cursor.getString(cursor
						.getColumnIndex("profileId"));
				int isRmPassword = cursor.getInt(cursor
						.getColumnIndex("isRmPassword"));
				int noUpdateHead = cursor.getInt(cursor
						.getColumnIndex("noUpdateHead"));
				int noUpdateNickname = cursor.getInt(cursor
						.getColumnIndex("noUpdateNickname"));
				int onlineContact = cursor.getInt(cursor
						.getColumnIndex("onlineContact"));
				int newsPool = cursor.getInt(cursor.getColumnIndex("newsPool"));
				account = new UserAccount(userEmail, displayName, autograph, state,
						contactsVersion, contactsNicknameVersion, pwd,
						isAutoLogin == 1, mute, profileId, loginTime,
						profileVersion, noUpdateHead == 1, noUpdateNickname == 1,
						onlineContact == 1, newsPool == 1, isRmPassword == 1);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return account;
	}

	/**
	 * Groups the "last" messages of the given user by contact; returns null if reading fails.
	 */
	public final ArrayList loadChats(String userEmail)
  {
    Cursor cursor = null;
    ArrayList conversations = new ArrayList();
    ArrayList messages = new ArrayList();
    try
    {
      // The join keeps only recent chat rows whose contactId also has a detail row, sorted by
      // contact and then by insertion. Grouping below relies on each contact's rows being
      // contiguous. The detail table's userEmail is the column selected, so "userEmail" below is
      // the contact's email, not the account's.
      String sql = joinSql("SELECT ", helper.chatTable, ".message,", helper.chatTable, ".contactId,", helper.chatTable, ".type,", helper.chatTable, ".filesize,", helper.chatTable, ".time,", helper.contactsDetailTable, ".userEmail,", helper.contactsDetailTable, ".displayName,", helper.contactsDetailTable, ".nickname,", helper.contactsDetailTable, ".autograph", " FROM ", helper.chatTable, ",", helper.contactsDetailTable, " WHERE ", helper.chatTable, ".userEmail", " = ? AND islast = 1 and ", helper.chatTable, ".contactId = ", helper.contactsDetailTable, ".contactId order by ", helper.chatTable, ".contactId,", helper.chatTable, "._ID");
      cursor = database.rawQuery(sql, new String[] { userEmail });
      // The first row's contactId starts the first run. With an empty result it stays null, the
      // loop never runs, and an empty list is returned.
      String currentContactId = null;
      if (cursor.moveToFirst())
        currentContactId = cursor.getString(cursor.getColumnIndex("contactId"));
      // Moving back before the first row makes the loop below start at the first row again.
      cursor.moveToPosition(-1);
      int messageIndex = cursor.getColumnIndex("message");
      int typeIndex = cursor.getColumnIndex("type");
      int fileSizeIndex = cursor.getColumnIndex("filesize");
      int contactIdIndex = cursor.getColumnIndex("contactId");
      int emailIndex = cursor.getColumnIndex("userEmail");
      int nicknameIndex = cursor.getColumnIndex("nickname");
      int displayNameIndex = cursor.getColumnIndex("displayName");
      int autographIndex = cursor.getColumnIndex("autograph");
      int timeIndex = cursor.getColumnIndex("time");
      // Matches the text that DateUtil.format stores in the time column; it is created once and
      // reused for every row.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.getDefault());
      Buddy buddy = null;
      while (cursor.moveToNext())
      {
        String message = cursor.getString(messageIndex);
        int type = cursor.getInt(typeIndex);
        int fileSize = cursor.getInt(fileSizeIndex);
        String contactId = cursor.getString(contactIdIndex);
        String email = cursor.getString(emailIndex);
        String displayName = cursor.getString(displayNameIndex);
        String nickname = cursor.getString(nicknameIndex);
        String autograph = cursor.getString(autographIndex);
        String time = cursor.getString(timeIndex);
        // Example with rows for contacts A, A and B: rows 1 and 2 match and are appended, row 3
        // differs and closes A's group with two messages, and since row 3 is the last row, B's
        // group is closed with one message. A single row is closed through the isLast check below.
        if (currentContactId.equals(contactId))
        {
          try
          {
            ChatLine chatMessage = new ChatLine(format.parse(time), message, type, fileSize);
            messages.add(chatMessage);
            DebugLog.logVerbose("find msg=" + chatMessage.getMessage() + ",time=" + DateUtil.format(chatMessage.getTime()));
          }
          catch (ParseException parseException)
          {
            // The deprecated Date(String) constructor is the second attempt, and the current time
            // is the last, so a row is never dropped for a bad time.
            try
            {
              messages.add(new ChatLine(new Date(time), message, type, fileSize));
            }
            catch (Exception dateException)
            {
              messages.add(new ChatLine(new Date(), message, type, fileSize));
            }
          }
          // The buddy is rebuilt from every row. The group gets the details of the contact's last
          // row, which are the same for every row of one contact because of the join.
          buddy = new Buddy(email, displayName, autograph);
          buddy.setNickname(nickname);
          // The last row has no following row to trigger the group's close, so the group is closed
          // here.
          if (cursor.isLast())
            conversations.add(new ContactGroup(messages, buddy, contactId, userEmail));
          continue;
        }
        // a new contact starts: store the finished conversation of the previous one
        conversations.add(new ContactGroup(messages, buddy, currentContactId, userEmail));
        // A new list is needed rather than clearing the old one, because the ContactGroup just
        // added keeps the old list.
        messages = new ArrayList();
        try
        {
          messages.add(new ChatLine(format.parse(time), message, type, fileSize));
        }
        catch (ParseException parseException)
        {
          try
          {
            messages.add(new ChatLine(new Date(time), message, type, fileSize));
          }
          catch (Exception dateException)
          {
            messages.add(new ChatLine(new Date(), message, type, fileSize));
          }
        }
        buddy = new Buddy(email, displayName, autograph);
        buddy.setNickname(nickname);
        // A run that starts on the last row holds only this message and is closed at once.
        if (cursor.isLast())
          conversations.add(new ContactGroup(messages, buddy, contactId, userEmail));
        // Updated after the group is closed, so the close above still uses the previous contact's
        // id.
        currentContactId = contactId;
      }
      return conversations;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Any failure, including a missing column or a null contactId in the first row, discards the
      // partial result and returns null, so callers must check for null as well as for an empty
      // list.
      return null;
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

	/**
	 * Acts as an upsert: it renames the group row for this id and the current account, or inserts
	 * that row when none exists. It does nothing when no account is logged in.
	 */
	public final void updateGroup(ContactRegistry registry) {
		if (CoreControler.account == null)
			return;
		database.beginTransaction();
		try {
			String updateSql = "UPDATE " + helper.groupsDetailTable + " SET "
					+ "groupName = ? " + "WHERE " + "groupId = ? AND "
					+ "userEmail = ?";
			// A compiled statement is used because executeUpdateDelete returns the number of
			// changed rows, which execSQL does not.
			SQLiteStatement update = database.compileStatement(updateSql);
			String[] updateArgs = new String[3];
			updateArgs[0] = registry.getGroupName();
			updateArgs[1] = registry.getGroupId();
			updateArgs[2] = CoreControler.account.getUserEmail();
			update.bindAllArgsAsStrings(updateArgs);
			int updated = update.executeUpdateDelete();
			update.close();
			// Throwing inside the transaction sends control to the catch block, which inserts
			// instead.
			if (updated == 0)
				throw new SQLException("no row for group " + updateArgs[1]);
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			// This insert runs when the update above matches no row or throws.
			String insertSql = "INSERT INTO "
					+ helper.groupsDetailTable
					+ "  (groupName,groupId ,userEmail) values ( ?,?,?)";
			String[] insertArgs = new String[3];
			insertArgs[0] = registry.getGroupName();
			insertArgs[1] = registry.getGroupId();
			insertArgs[2] = CoreControler.account.getUserEmail();
			database.execSQL(insertSql, insertArgs);
			// Marking the transaction successful here commits the fallback insert; otherwise
			// endTransaction would roll it back.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * A null account does nothing. Otherwise the helper is pointed at this user's tables first, so
	 * the CREATE statements built next carry this user's names.
	 */
	public final void createUser(UserAccount localContact) {
		if (localContact == null)
			return;
		DebugLog.logVerbose("----------------CREATE USER " + localContact.getUserEmail()
				+ "-------------------");
		helper.setUserTables(localContact.getUserEmail());
		helper.buildCreateSql();
		// All five tables are created in one transaction: if any statement throws, none of them is
		// kept and the exception propagates.
		database.beginTransaction();
		try {
			database.execSQL(helper.groupsCreateSql);
			database.execSQL(helper.contactsCreateSql);
			database.execSQL(helper.contactsGroupsCreateSql);
			database.execSQL(helper.chatCreateSql);
			database.execSQL(helper.headpicCreateSql);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Writes only the hash of the avatar row; the overload that takes bytes writes the image
	 * instead.
	 */
	public final void updateAvatar(String contactId, String tileHash) {
		String sql = "UPDATE " + helper.headpicTable + " SET " + "tileHash=? "
				+ "WHERE contactId = ?";
		String[] args = new String[2];
		args[0] = tileHash;
		args[1] = contactId;
		database.execSQL(sql, args);
	}

	/**
	 * Each group runs in its own transaction. A failure rolls back only the current group and
	 * propagates, so the groups before it stay written and the ones after it are not processed.
	 */
	public final void insertGroups(String email, ArrayList groups) {
		for (int i = 0; i < groups.size(); i++) {
			ContactRegistry group = (ContactRegistry) groups.get(i);
			// Unlike updateGroups, errors are not caught here, so one failing buddy insert undoes
			// the whole group, including its group row.
			database.beginTransaction();
			try {
				String insertSQL = "INSERT INTO "
						+ helper.groupsDetailTable
						+ "(groupId,groupName,userEmail,userALLNum)"
						+ " VALUES(?,?,?,?)";
				database.execSQL(
						insertSQL,
						new Object[] { group.getGroupId(), group.getGroupName(), email,
								Integer.valueOf(group.getUserAllNum()) });

				ArrayList buddies = new ArrayList<Buddy>(group.contacts.values());
				for (int j = 0; j < buddies.size(); j++) {
					Buddy buddy = (Buddy) buddies.get(j);
					// A buddy with no display name gets no detail, link or avatar row.
					if ((buddy == null) || (buddy.getDisplayName() == null)) {
						continue;
					}
					insertSQL = "INSERT INTO " + helper.contactsDetailTable
							+ "(contactId, userEmail, displayName, nickname, autograph, isBlock, dispinyin) "
							+ "VALUES(?,?,?,?,?,?,?)";
					database.execSQL(insertSQL,
							new Object[] { buddy.getContactId(), buddy.getUserEmail(), buddy.getDisplayName(),
									buddy.getNickname(), buddy.getAutograph(),
									Integer.valueOf(buddy.isBlocked() ? 1 : 0),
									buddy.getDisplayPinyin() });
					if (buddy.selected) {
						buddy.selected = false;
					}
					DebugLog.logVerbose("INSERT INTO "
							+ helper.contactsDetailTable + "contactId = "
							+ buddy.getContactId() + " , userEmail =" + buddy.getUserEmail()
							+ ", displayName =" + buddy.getDisplayName() + ", nickname="
							+ buddy.getNickname() + ", autograph=  " + buddy.getAutograph()
							+ ", isBlock= " + (buddy.isBlocked() ? 1 : 0)
							+ ",dispinyin=" + buddy.getDisplayPinyin());

					insertSQL = "INSERT INTO " + helper.contactsGroupsTable
							+ "(contactId, groupId, userEmail) "
							+ "VALUES(?,?,?)";
					// The link uses the id of the group being inserted, not the buddy's own group
					// ids.
					database.execSQL(insertSQL,
							new Object[] { buddy.getContactId(), group.getGroupId(),
									email });

					insertSQL = "INSERT INTO " + helper.headpicTable
							+ "(contactId, tileHash) " + "VALUES(?,?)";
					database.execSQL(insertSQL, new Object[] { buddy.getContactId(),
							buddy.getTileHash() });
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Stores the avatar image for a contact whose avatar row already exists; no row is inserted
	 * when it is missing.
	 */
	public final void updateAvatar(String contactId,
			byte[] headIcon) {
		String sql = "UPDATE " + helper.headpicTable + " SET "
				+ "headIcon = ? " + "WHERE contactId=?";
		Object[] args = new Object[2];
		args[0] = headIcon;
		args[1] = contactId;
		database.execSQL(sql, args);
	}

	/**
	 * Adds the _self row without headIcon, so loadSelfHeadIcon returns null for it until
	 * updateSelfHeadIcon or saveContact writes an icon.
	 */
	public final void insertSelf(UserAccount account) {
		String sql = "INSERT INTO "
				+ "_self(userEmail, "
				+ "isRmPassword, "
				+ "password, "
				+ "loginTime, "
				+ "profileId, "
				+ "profileVersion, "
				+ "isAutoLogin, "
				+ "isMute,"
				+ "contactsVersion, "
				+ "contactsNicknameVersion, "
				+ "state, "
				+ "displayName, "
				+ "autograph,"
				+ "noUpdateHead, "
				+ "noUpdateNickname, "
				+ "onlineContact, "
				+ "newsPool) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Argument positions follow this column list, which is ordered differently from the SET
		// list in saveContact.
		Object[] args = new Object[17];
		args[0] = account.getUserEmail();
		// Bound as a Boolean, which SQLite stores as 1 or 0, so loadSelfAccounts reads it back as
		// true only for 1.
		args[1] = Boolean.valueOf(account.isRememberPassword());
		args[2] = BlockCipher.encrypt(
				account.getPassword().getBytes(), BlockCipher.defaultKey);
		args[3] = Long.valueOf(account.getLoginTime());
		args[4] = account.getProfileId();
		args[5] = account.getProfileVersion();
		args[6] = Integer.valueOf(account.isAutoLogin() ? 1 : 0);
		args[7] = Integer.valueOf(account.getMute());
		args[8] = account.getContactsVersion();
		args[9] = account.getContactsNicknameVersion();
		args[10] = Integer.valueOf(account.getState());
		args[11] = account.getDisplayName();
		args[12] = account.getAutograph();
		args[13] = Integer.valueOf(account.isNoUpdateHead() ? 1 : 0);
		args[14] = Integer.valueOf(account.isNoUpdateNickname() ? 1 : 0);
		args[15] = Integer.valueOf(account.isOnlineContact() ? 1 : 0);
		args[16] = Integer.valueOf(account.isNewsPool() ? 1 : 0);
		database.execSQL(sql, args);
	}

	/**
	 * Removes both recent and history rows of the contact.
	 */
	public final void deleteMessages(String contactId) {
		String sql = "DELETE FROM " + helper.chatTable + " WHERE contactId = ?";
		String[] args = new String[1];
		args[0] = contactId;
		database.execSQL(sql, args);
	}

	/**
	 * Returns null for an empty contactId, but an empty list when there are no rows. Reads both
	 * recent and history rows and keeps only text and time. Unlike loadChats, it tries the
	 * Date(String) constructor first and the pattern second; the current time is used when both
	 * fail.
	 */
	public final ArrayList loadContactMessages(String contactId) {
		ArrayList messages = null;
		if (StringUtils.isNotEmpty(contactId)) {
			messages = new ArrayList();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT * FROM "
						+ helper.chatTable + " WHERE contactId = ?",
						new String[] { contactId });
				int messageIndex = cursor.getColumnIndex("message");
				int timeIndex = cursor.getColumnIndex("time");
				// Created once for all rows and used only when the Date(String) attempt throws.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-M-dd HH:mm:ss", Locale.getDefault());
				while (cursor.moveToNext()) {
					String text = cursor.getString(messageIndex);
					String time = cursor.getString(timeIndex);
					// Date(String) throws IllegalArgumentException on text it cannot parse, so the
					// catch takes Exception and then tries the pattern.
					try {
						ChatLine message = new ChatLine(new Date(time),
								text);
						messages.add(message);
					} catch (Exception ex) {
						try {
							ChatLine parsedMessage = new ChatLine(
									format.parse(time), text);
							messages.add(parsedMessage);
						} catch (ParseException parseException) {
							ChatLine fallbackMessage = new ChatLine(
									new Date(), text);
							messages.add(fallbackMessage);
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return messages;
	}

	/**
	 * An empty or null contactId does nothing. The detail row and group links go together in one
	 * transaction, while the contact's avatar and chat rows are left in place.
	 */
	public final void deleteContact(String contactId) {

		if (StringUtils.isNotEmpty(contactId)) {
			database.beginTransaction();
			try {
				String sql = "DELETE FROM " + helper.contactsDetailTable
						+ " WHERE contactId=?";
				database.execSQL(sql, new Object[] { contactId });
				sql = "DELETE FROM " + helper.contactsGroupsTable
						+ " WHERE contactId=?";
				database.execSQL(sql, new Object[] { contactId });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * An empty or null email does nothing. All three deletes run in one transaction, so a failure
	 * keeps every row.
	 */
	public final void deleteUserData(String useremail) {
		if (StringUtils.isNotEmpty(useremail)) {
			database.beginTransaction();
			try {
				// Contacts and groups are found through the link table. A contact or group with no
				// link for this email is not matched and stays.
				String sql = "DELETE FROM "
						+ helper.contactsDetailTable
						+ " WHERE contactId in (SELECT c.contactId FROM "
						+ helper.contactsDetailTable + " c, "
						+ helper.contactsGroupsTable + " cg"
						+ " WHERE c.contactId = cg.contactId AND cg.userEmail = ?)";
				database.execSQL(sql, new String[] { useremail });
				sql = "DELETE FROM "
						+ helper.groupsDetailTable
						+ " WHERE groupId in (SELECT g.groupId FROM "
						+ helper.groupsDetailTable + " g, "
						+ helper.contactsGroupsTable + " cg"
						+ " WHERE g.groupId = cg.groupId AND cg.userEmail = ?)";
				database.execSQL(sql, new String[] { useremail });
				// The links are deleted last because the two deletes above use them to find their
				// rows; deleting them first would leave those deletes matching nothing.
				sql = "DELETE FROM " + helper.contactsGroupsTable
						+ " WHERE userEmail = ?";
				database.execSQL(sql, new String[] { useremail });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

  /**
   * Answers whether the link table has any row for the email, and logs the query when it does.
   */
  public final boolean hasUserRecords(String userEmail)
  {
    // Starts as true and becomes false only when the count is zero.
    boolean found = true;
    Cursor cursor = null;
    try {
    	cursor = database.rawQuery("SELECT COUNT(*) FROM " + helper.contactsGroupsTable + " WHERE userEmail = ?", new String[] { userEmail });
  	    cursor.moveToFirst();
  	    long count = cursor.getLong(0);
    	  if (count > 0)
      	{
	        String message = "------------Select count(*) from " + helper.contactsGroupsTable + " WHERE userEmail=" + userEmail;
	        DebugLog.logVerbose(message);
		    } else {
		    	found = false;
		    }
    } finally {
    	if (cursor != null)
        cursor.close();
    }
    return found;
  }

	/**
	 * Builds a table keyed by group id, one ContactRegistry per group row of the email, each
	 * filled with its contacts keyed by contactId.
	 */
	public final Hashtable loadGroups(String useremail) {
		Buddy buddy;
		String[] idArray;

		Hashtable groups = new Hashtable();
		String sql = "SELECT * FROM " + helper.groupsDetailTable
				+ " WHERE userEmail = ?";
		Cursor groupCursor = database.rawQuery(sql, new String[] { useremail });
		int groupIdIndex = groupCursor.getColumnIndex("groupId");
		int groupNameIndex = groupCursor.getColumnIndex("groupName");
		int userNumIndex = groupCursor.getColumnIndex("userALLNum");
		Cursor cursor = null;
		int headIconIndex = 0;
		int contactIdIndex = 0;
		int emailIndex = 0;
		int displayNameIndex = 0;
		int autographIndex = 0;
		int pinyinIndex = 0;
		int nicknameIndex = 0;
		int blockIndex = 0;

		String groupID;
		String groupName;
		Integer userNum;
		ContactRegistry group;
		int tileHashIndex;
		String contactID;
		String userEmail;
		String displayName;
		String autograph;
		String dis_pinyin;
		String cust_nickname;
		Integer blockstatus;
		String groupIDs = "";
		byte[] headIcon;
		String tileHash;
		while (groupCursor.moveToNext()) {
			groupID = groupCursor.getString(groupIdIndex);
			groupName = groupCursor.getString(groupNameIndex);
			userNum = groupCursor.getInt(userNumIndex);
			group = new ContactRegistry(groupID, groupName, userNum);
			// The inner join with the avatar table drops any contact without an avatar row. The
			// contact filter uses only the group id, not the email.
			String sqlx = "SELECT "
					+ helper.contactsDetailTable
					+ ".contactId,userEmail,displayName,autograph,dispinyin,nickname,isBlock,"
					+ helper.headpicTable + ".headIcon," + helper.headpicTable
					+ ".tileHash FROM " + helper.contactsDetailTable + ","
					+ helper.headpicTable + " WHERE "
					+ helper.contactsDetailTable + ".contactId IN (" + "SELECT "
					+ helper.contactsGroupsTable + ".contactId FROM "
					+ helper.contactsGroupsTable + " WHERE "
					+ helper.contactsGroupsTable + ".groupId = ?" + ")" + " AND "
					+ helper.contactsDetailTable + ".contactId ="
					+ helper.headpicTable + ".contactId";
			// A fresh cursor is opened for each group and closed after its rows are read, so only
			// one contact cursor is open at a time.
			cursor = database
					.rawQuery(sqlx, new String[] { groupID });

			contactIdIndex = cursor.getColumnIndex("contactId");
			emailIndex = cursor.getColumnIndex("userEmail");
			displayNameIndex = cursor.getColumnIndex("displayName");
			autographIndex = cursor.getColumnIndex("autograph");
			pinyinIndex = cursor.getColumnIndex("dispinyin");
			nicknameIndex = cursor.getColumnIndex("nickname");
			blockIndex = cursor.getColumnIndex("isBlock");
			headIconIndex = cursor.getColumnIndex("headIcon");
			tileHashIndex = cursor.getColumnIndex("tileHash");
			while (cursor.moveToNext()) {
				contactID = cursor.getString(contactIdIndex);
				userEmail = cursor.getString(emailIndex);
				displayName = cursor.getString(displayNameIndex);
				autograph = cursor.getString(autographIndex);
				dis_pinyin = cursor.getString(pinyinIndex);
				cust_nickname = cursor.getString(nicknameIndex);
				blockstatus = cursor.getInt(blockIndex);
				headIcon = cursor.getBlob(headIconIndex);
				tileHash = cursor.getString(tileHashIndex);
				groupIDs = groupID;
				idArray = new String[1];
				idArray[0] = groupIDs;
				buddy = new Buddy(userEmail, displayName, dis_pinyin,
						autograph, blockstatus == 1, contactID,
						headIcon, tileHash, idArray);
				buddy.setNickname(cust_nickname);
				// Rows with the same contactId replace each other, so each contact appears once
				// per group.
				group.contacts.put(buddy.getContactId(), buddy);
			}
			cursor.close();
			// Hashtable does not accept a null key, so every group row needs a groupId.
			groups.put(group.getGroupId(), group);
		}
		groupCursor.close();
		// The dump lists each group with its online count over its total, then its members; it
		// runs only in debug mode.
		if (AppConfig.debugMode)
      {
	    Enumeration keys = groups.keys();
	    while (keys.hasMoreElements())
	    {
	      ContactRegistry registry = (ContactRegistry)groups.get(keys.nextElement());
	      String groupLine = "Contacts output Groupname=" + registry.getGroupName() + ",Id=" + registry.getGroupId() + ",member num=" + registry.onlineCount + "/" + registry.getUserAllNum();
	      DebugLog.logVerbose(groupLine);
	      for (Buddy member : (Collection<Buddy>) registry.contacts.values())
	      {
	        DebugLog.logVerbose("Contacts output   ContactsName=" + member.getDisplayName() + ",Cid=" + member.getContactId() + ",Email=" + member.getUserEmail());
	      }
	    }
      }
		return groups;
	}

	/**
	 * Removes only the _self row; the per-user tables for that email are left as they are.
	 */
	public final void deleteAccount(String useremail) {
		database.beginTransaction();
		try {
			String sql = "DELETE FROM _self WHERE userEmail=?";
			database.execSQL(sql, new Object[] { useremail });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null when the email has no row or the row has no icon, for example after insertSelf.
	 */
	public final byte[] loadSelfHeadIcon(String userEmail) {
		byte[] headIcon = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"SELECT " + "_self.headIcon " + "FROM " + "_self "
							+ "WHERE " + "userEmail=?",
					new String[] { userEmail });
			if (cursor.moveToFirst())
				headIcon = cursor.getBlob(cursor.getColumnIndex("headIcon"));
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return headIcon;
	}
 
	/**
	 * Returns at most four of the contact's recent (islast 1) messages, newest first by insertion.
	 */
	public final ArrayList loadRecentMessages(String contactId) {
		Cursor cursor = null;
		ArrayList messages = new ArrayList();
		try {
			String sql = "SELECT * FROM " + helper.chatTable + " WHERE " + helper.chatTable + ".contactId = ?"
			  + " AND islast = 1 ORDER BY " + helper.chatTable + "._ID desc";
			cursor = database.rawQuery(sql, new String[] { contactId });
			 
			int messageIndex = cursor.getColumnIndex("message");
			int timeIndex = cursor.getColumnIndex("time");
			int typeIndex = cursor.getColumnIndex("type");
			int count = 0;
			while (cursor.moveToNext()) {
				new HashMap();
				String message = cursor.getString(messageIndex);
				String time = cursor.getString(timeIndex);
				Integer type = Integer.valueOf(cursor.getInt(typeIndex));
				ChatLine chatMessage = new ChatLine();
				chatMessage.setMessage(message);
				// The current time is set first, so it remains when the stored time cannot be
				// parsed.
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-M-dd HH:mm:ss", Locale.getDefault());
				try {
					date = format.parse(time);
					chatMessage.setTime(date);
				} catch (ParseException parseException) {
					chatMessage.setTime(date);
				}
				chatMessage.setType(type.intValue());
				messages.add(chatMessage);
				count++;
				// The loop stops after four messages, so at most four ChatLine objects are built
				// however many recent rows exist.
				if (count >= 4)
					break;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messages;
	}
 

	/**
	 * Counts every islast 0 row of the contact without the time exclusion that queryHistoryPage
	 * applies, so this count can be larger than the rows its pages return.
	 */
	public final int countHistory(String contactId) {
		// COUNT(*) returns a single row, and zero is returned when the contact has no history
		// rows.
		Cursor cursor = database.rawQuery(
				"SELECT COUNT(*) FROM " + helper.chatTable + " WHERE "
						+ "contactId = ? AND islast = 0",
				new String[] { contactId });
		int count = 0;
		if (cursor.moveToFirst())
			count = cursor.getInt(0);
		cursor.close();
		return count;
	}
}
