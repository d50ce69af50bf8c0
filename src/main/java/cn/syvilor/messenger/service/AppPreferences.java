package cn.syvilor.messenger.service;

import android.content.Context;
import android.content.SharedPreferences;

import cn.syvilor.messenger.activity.BookMarkActivity;
import cn.syvilor.messenger.model.Bookmark;
import cn.syvilor.messenger.model.ClientInfo;

/**
 * Process-wide holder for two preference files: "msn_v7_device" and "Bookmark".
 */
public final class AppPreferences {

	private final String ipKey = "ip";
	
	private final String portKey = "port";
	
	private final String urlKey = "url";
	
	private final String deviceIdKey = "deviceid";
	
	private final String versionKey = "version";
	
	private final String capacityKey = "capcity";
	
	private SharedPreferences devicePrefs;
	
	private SharedPreferences bookmarkPrefs;
	
	private SharedPreferences.Editor bookmarkEditor;
	
	private static AppPreferences instance = null;

	private Context context;

	private AppPreferences(Context context) {
		this.context = context;
		devicePrefs = context.getSharedPreferences("msn_v7_device", 0);
		bookmarkPrefs = context.getSharedPreferences("Bookmark", 0);
		bookmarkEditor = bookmarkPrefs.edit();
	}

	/**
	 * The first caller's context is kept, and later contexts are ignored.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
		return instance;
	}

	public final SharedPreferences getPreferences() {
	
		return context.getSharedPreferences("Bookmark", 0);
	}

	/**
	 * Entries are numbered from 1 by the "mark" counter. With the counter at 2, this writes
	 * title3, url3 and creattime3 and stores 3. The title goes under title, the url under
	 * url and the creation time under creattime.
	 */
	public final void addBookmark(Bookmark bookmark) {
		int count =bookmarkPrefs.getInt("mark", 0) ;
		int mark = count +1;
	
		SharedPreferences.Editor editor = bookmarkPrefs.edit();
		
		editor.putInt("mark", mark);
		
		editor.putString("title"+mark, bookmark.getTitle());
				
		editor.putString("url"+mark, bookmark.getUrl());
		
		editor.putString("creattime"+mark, bookmark.getCreateTime());
				
		editor.commit();
	}

	/**
	 * The device id is stored under "deviceid", the version under "version" and the status under
	 * "capcity".
	 */
	public final void saveClientInfo(ClientInfo deviceInfo) {
		SharedPreferences.Editor editor = devicePrefs.edit();
		editor.putString(deviceIdKey, deviceInfo.getDeviceId());
		editor.putString(versionKey, deviceInfo.getVersion());
		editor.putInt(capacityKey, deviceInfo.getStatus());
		editor.commit();
	}

	/**
	 * Each key never saved falls back to its default here.
	 */
	public final ClientInfo loadDeviceInfo() {
		ClientInfo clientInfo = new ClientInfo();
		clientInfo.setDeviceId(devicePrefs
				.getString(deviceIdKey, "0"));
		clientInfo.setVersion(devicePrefs.getString(versionKey,
				"7.1.0.12"));
		clientInfo.setStatus(devicePrefs.getInt(capacityKey, 7));

		return clientInfo;
	}

	
	/**
	 * Removes the numbered keys at deletedId but leaves "mark" as is, so numbers are never
	 * reused.
	 */
	public final void removeBookmark() {
		bookmarkEditor.remove("title"+ BookMarkActivity.deletedId);
		bookmarkEditor.remove("url" +BookMarkActivity.deletedId);
		bookmarkEditor.remove("creattime" +BookMarkActivity.deletedId);
		bookmarkEditor.commit();
	}

	/**
	 * Overwrites only title and url at editId; creattime is kept.
	 */
	public final void saveCurrentBookmark() {
						
		bookmarkEditor.putString("title"+BookMarkActivity.editId, BookMarkActivity.titleTag);
				
		bookmarkEditor.putString("url"+BookMarkActivity.editId, BookMarkActivity.urlTag);
		
		bookmarkEditor.commit();
	}

	/**
	 * Reads the unnumbered keys. Any that are absent come back as empty strings.
	 */
	public final Bookmark loadBookmark() {
		
		Bookmark bookmark = new Bookmark();
		
		bookmark.setTitle(bookmarkPrefs.getString("title", ""));
		
		bookmark.setUrl(bookmarkPrefs.getString("url", ""));
		
		bookmark.setCreateTime(bookmarkPrefs.getString("creattime", ""));
		
		return bookmark;
	}

	
};
