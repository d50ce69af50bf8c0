/*
 * Base model of a person in the contact list, holding an id, display name, numeric state, status
 * text and raw avatar bytes. The state number drives the text and icon lookups: 0 offline, 1 free
 * and 2 busy have their own icons, and every other state is drawn as away. showStatusNotification
 * stores a new state and, when notifications are on, refreshes the app's single ongoing
 * notification from the signed-in account. Buddy subclasses this, and a Buddy's remark overrides
 * its display name. The top-bar drawables are static, loaded on first use and shared by all
 * instances.
 */
package cn.syvilor.messenger.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.support.DebugLog;

import java.io.Serializable;

public class Contact implements Serializable {
	protected String id;
	protected String displayName;
	protected int state;
	protected String statusText;

	/**
	 * Static caches that getTopIcon fills on the first use of each state.
	 */
	static BitmapDrawable topHideIcon = null, topOnlineIcon = null, topAwayIcon = null, topBusyIcon = null;
	protected byte[] avatarBytes;

	public Contact() {

	}

	/**
	 * An empty display name is reported through DebugLog but is still stored; null is accepted
	 * without a notice.
	 */
	public Contact(String id, String displayName, String statusText) {
		this.id = id;
		if ("".equals(displayName)) {
			DebugLog.logVerbose("notice...........set display name to empty");
			DebugLog.throwAndPrint();
		}
		this.displayName = displayName;
		this.statusText = statusText;
		
	}

	public Contact(String id, String displayName, String statusText, byte[] avatarBytes) {
		this.id = id;
		this.displayName = displayName;
		if ("".equals(displayName)) {
			DebugLog.logVerbose("notice...........set display name to empty");
			DebugLog.throwAndPrint();
		}
		this.statusText = statusText;
		// Explicitly offline. The three-argument constructor leaves state at its default of 0 as
		// well.
		this.state = 0;
		this.avatarBytes = avatarBytes;
	}

	public final String getDisplayName() {
		// A Buddy with a non-empty remark shows the remark: remark "Bob" returns "Bob", while
		// remark "" falls back to displayName. A null remark is not "", so null is returned.
		if(this instanceof Buddy && !"".equals(((Buddy)this).getRemark()))
			return ((Buddy)this).getRemark();
		return displayName;
	}

	/**
	 * The notification describes CoreControler.account, not this contact. While notifications are
	 * enabled it needs CoreControler.instance and its current activity.
	 */
	public void showStatusNotification(int status) {
		this.state = status;
		if(CoreControler.notificationEnabled) {
			NetworkMonitor networkMonitor = CoreControler.getNetworkMonitor();
			CoreControler.instance.getApplicationContext();
			Boolean networkAvailable = networkMonitor.isNetworkAvailable();

            Intent intent = new Intent();  
            intent.setAction(Intent.ACTION_MAIN);  
            intent.addCategory(Intent.CATEGORY_LAUNCHER);     

			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(CoreControler.instance.getBaseContext(), CoreControler.instance.getCurrentActivity().getClass());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Uses the online icon when the account exists and its state is not 0, and the offline
			// icon otherwise.
			Notification notification = CoreControler.account != null && CoreControler.account.getState() != 0 ? new Notification(R.drawable.msn, null, System.currentTimeMillis()) : new Notification(R.drawable.msn_offline, null, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// The title is the running or not-running text, chosen by network availability, plus
			// "(name)" when the account has a display name. The text is the account's state text,
			// and tapping opens the current activity's class.
			notification.setLatestEventInfo(CoreControler.instance.getApplicationContext(),
					CoreControler.instance.getText(networkAvailable.booleanValue() ? R.string.foregroundservice_clientrunning : R.string.foregroundservice_clientNotrunning) + (CoreControler.account != null && CoreControler.account.getDisplayName() != null ? "(" + CoreControler.account.getDisplayName() + ")" : ""),
					CoreControler.account != null ? CoreControler.account.getStateText() : "",
					PendingIntent.getActivity(CoreControler.instance.getBaseContext(), 0, notificationIntent, 0));
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// The fixed id 0 means each call replaces the previous notification instead of adding
			// another.
			CoreControler.instance.getNotificationManager().notify(0, notification);
		}
	}

	public final void setDisplayName(String name) {
		if ("".equals(name)) {
			DebugLog.logVerbose("notice...........set display name to empty");
			DebugLog.throwAndPrint();
		}
		displayName = name;
	}

	public void setAvatarBytes(byte[] bytes) {
		this.avatarBytes = bytes;
	}

	public final String getStatusText() {
		return statusText;
	}

	public final void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public final void setId(String id) {
		this.id = id;
	}
	
	public byte[] getAvatarBytes() {
		return avatarBytes;
	}

	public int getState() {
		return state;
	}

	public final String getId() {
		return id;
	}

	public final byte[] getAvatarData() {
		return avatarBytes;
	}

	public final byte[] getHeadBytes() {
		return avatarBytes;
	}

	/** The head frame of a chat line: the large state icon. */
	public final int getHeadRes() {
		return getStateIconLarge();
	}

	/**
	 * 0 when the head icon is square, so it is drawn cut to a circle; 1 for any other icon, drawn
	 * as it is.
	 */
	public final int getHeadType() {
		if (avatarBytes == null)
			return 1;
		// Decodes only the size, no pixels. Example: 96x96 gives 0, 96x64 gives 1, and a failed
		// decode, which leaves the width at 0 or less, gives 1.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length, bounds);
		return bounds.outWidth > 0 && bounds.outWidth == bounds.outHeight ? 0 : 1;
	}

	public final String getStateText() {
		String statusText = "";
		// States outside 0 to 5 give an empty string.
		switch (state) {
			case 0: // "OFFLINE":
				statusText = CoreControler.instance.getApplicationContext().getString(R.string.state_offline);
				break;
			case 1: // "FREE":
				statusText = CoreControler.instance.getApplicationContext().getString(R.string.state_str_free);
				break;
			case 2: // "BUSY":
				statusText = CoreControler.instance.getApplicationContext().getString(R.string.state_str_busy);
				break;
			case 3: // "BACK":
				statusText = CoreControler.instance.getApplicationContext().getString(R.string.state_str_back);
				break;
			case 4: // "AWAY":
				statusText = CoreControler.instance.getApplicationContext().getString(R.string.state_str_away);
				break;
			case 5: // "ON_PHONE":
				statusText = CoreControler.instance.getApplicationContext().getString(R.string.state_str_onPhone);
				break;
		}
		return statusText;
	}

	public final int getStateIcon() {
		// Defaults to away, so 3, 4, 5 and unknown states all get the away icon. The small and
		// large variants below follow the same rule.
		int statusIcon = R.drawable.status_away;
		switch (state) {
			case 0: // "OFFLINE":
				statusIcon = R.drawable.status_hide;
				break;
			case 1: // "FREE":
				statusIcon = R.drawable.status_online;
				break;
			case 2: // "BUSY":
				statusIcon = R.drawable.status_busy;
				break;
		}
		return statusIcon;
	}

	public final int getStateIconSmall() {
		int statusIcon = R.drawable.contact_status_s_away;
		switch (state) {
			case 0: // "OFFLINE":
				statusIcon = R.drawable.contact_status_s_hide;
				break;
			case 1: // "FREE":
				statusIcon = R.drawable.contact_status_s_online;
				break;
			case 2: // "BUSY":
				statusIcon = R.drawable.contact_status_s_busy;
				break;
		}
		return statusIcon;
	}

	public final int getStateIconLarge() {
		int statusIcon = R.drawable.icon_away;
		switch (state) {
			case 0: // "OFFLINE":
				statusIcon = R.drawable.icon_hide;
				break;
			case 1: // "FREE":
				statusIcon = R.drawable.icon_online;
				break;
			case 2: // "BUSY":
				statusIcon = R.drawable.icon_busy;
				break;
		}
		return statusIcon;
	}

	public final BitmapDrawable getTopIcon() {
		BitmapDrawable statusIcon = topAwayIcon;
		// Case 4 and default both use the away drawable, and every case replaces the initial
		// value. Each resource must be a BitmapDrawable for the cast to succeed.
		switch (state) {
			case 0: // "OFFLINE":
				if(topHideIcon == null) 
					topHideIcon = (BitmapDrawable)CoreControler.instance.getApplicationContext().getResources().getDrawable(R.drawable.contact_top_hide);
				statusIcon = topHideIcon;
				break;
			case 1: // "FREE":
				if(topOnlineIcon == null)
					topOnlineIcon = (BitmapDrawable)CoreControler.instance.getApplicationContext().getResources().getDrawable(R.drawable.contact_top_online);
				statusIcon = topOnlineIcon;
				break;
			case 2: // "BUSY":
				if(topBusyIcon == null)
					topBusyIcon = (BitmapDrawable)CoreControler.instance.getApplicationContext().getResources().getDrawable(R.drawable.contact_top_busy);
				statusIcon = topBusyIcon;
				break;
			case 4: // "Away":
				if(topAwayIcon == null)
					topAwayIcon = (BitmapDrawable)CoreControler.instance.getApplicationContext().getResources().getDrawable(R.drawable.contact_top_away);
				statusIcon = topAwayIcon;
				break;
			default:
				if(topAwayIcon == null) 
					topAwayIcon = (BitmapDrawable)CoreControler.instance.getApplicationContext().getResources().getDrawable(R.drawable.contact_top_away);
				statusIcon = topAwayIcon;
		}
		return statusIcon;
	}
}
