/*
 * Startup screen that prepares the shared CoreControler state before the main screen opens. With a
 * live login, onCreate jumps straight to MainActivity. Otherwise it shows the welcome layout,
 * starts an "init" HandlerThread and posts to it an InitTask at once and a SplashWaitRunnable one
 * second later. loadSettings copies stored flags into CoreControler, and initApp builds the
 * database, preferences, players, network monitor and last account. enterMain quits the looper,
 * restores saved chats for an auto-login account and hands over to MainActivity.
 */
package cn.syvilor.messenger.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.WindowManager;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.core.ApplicationManager;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.PersonalContact;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.service.AppPreferences;
import cn.syvilor.messenger.service.ChatDatabase;
import cn.syvilor.messenger.support.DebugLog;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity {
	public static String className = "cn.syvilor.messenger.activity.SplashActivity";

	/**
	 * These belong to the "init" thread and stay null when onCreate takes the logged-in branch.
	 * enterMain calls quit on initLooper, so it needs the branch that created them.
	 */
	Looper initLooper;
	Handler initHandler;
	private HandlerThread initThread;
	boolean initialized;

	/**
	 * Reads the stored debug and display flags, and installs a launcher
	 * shortcut on the first run.
	 */
	static void loadSettings(SplashActivity activity) {
		// Several keys default to the value CoreControler already holds, so an absent key keeps
		// it. isShowDebugInChat, isshowlogin, ishandinputDP and isNightMode fall back to false
		// instead.
		SharedPreferences preferences = CoreControler.instance.getSharedPreferences("msn_debug", Context.MODE_PRIVATE);
		CoreControler.hasAcceptTOU = preferences.getBoolean("hasAcceptTOU", CoreControler.hasAcceptTOU);
		CoreControler.isDebug = preferences.getBoolean("isDebug", CoreControler.isDebug);
		CoreControler.isShowDebugInChat = preferences.getBoolean("isShowDebugInChat", false);
		CoreControler.isLog = preferences.getBoolean("isLog", CoreControler.isLog);
		CoreControler.isShowLogin = preferences.getBoolean("isshowlogin", false);
		if (CoreControler.isLog) {
			DebugLog.startLogging();
		}
		CoreControler.isDirectUseIpForDP = preferences.getBoolean("isDirectUseIpForDP", CoreControler.isDirectUseIpForDP);
		if (CoreControler.isDirectUseIpForDP) {
			AppConfig.serverUrl = preferences.getString("DPIP", AppConfig.serverUrl);
		}
		// Read after the direct-IP address, so when both flags are set the "handipt" value wins
		// over "DPIP".
		CoreControler.isHandInputDp = preferences.getBoolean("ishandinputDP", false);
		if (CoreControler.isHandInputDp) {
			AppConfig.serverUrl = preferences.getString("handipt", AppConfig.serverUrl);
		}
		CoreControler.nightMode = preferences.getBoolean("isNightMode", false);
		CoreControler.instance.configName = preferences.getString("currModifyKey", null);
		// The "shortcut" flag is committed before the broadcast, so the install request goes out
		// at most once per preference store, whatever the launcher does with it.
		if (!preferences.getBoolean("shortcut", false)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("shortcut", true);
			editor.commit();
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
			Intent launch = new Intent();
			launch.setAction(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// getLocalClassName drops the package prefix when the class lies under the package, so
			// joining it back yields the full class name.
			String activityClass = activity.getPackageName() + "." + activity.getLocalClassName();
			launch.setComponent(new ComponentName(activity.getPackageName(), activityClass));
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(activity, R.drawable.msn));
			activity.sendBroadcast(shortcut);
		}
	}

	/** Stops the init thread, restores the stored chats and opens the main screen. */
	static void enterMain(SplashActivity activity) {
		// Quitting ends the init thread's loop; messages still queued on it are dropped.
		activity.initLooper.quit();
		Intent intent = new Intent(activity, MainActivity.class);
		// Chats are restored only for an auto-login account; otherwise MainActivity starts without
		// "qlogin" and the contact map is left as it is.
		if (CoreControler.account != null && CoreControler.account.isAutoLogin()) {
			intent.putExtra("qlogin", true);
			ArrayList chats = CoreControler.chatDatabase.loadChats(CoreControler.account.getUserId());
			if (CoreControler.sinaWeiboEnabled) {
				CoreControler.contactMap.put("30000", new PersonalContact());
			}
			// Every chat goes into contactMap by chat id before refreshChatList runs, and message
			// counts are set afterwards. For example, three stored chats give chatCount 3 and
			// three map entries.
			if (chats != null) {
				DebugLog.log("AAT_INFO=======================HAS CHATS ======================== ");
				CoreControler.chatCount = chats.size();
				DebugLog.log("AAT_INFO======================CHATS SIZE= " + chats.size()
						+ " ======================== ");
				for (int i = 0; i < chats.size(); i++) {
					ContactGroup chat = (ContactGroup) chats.get(i);
					CoreControler.contactMap.put(chat.getChatId(), chat);
				}
				CoreControler.refreshChatList();
				for (int i = 0; i < CoreControler.chatCount; i++) {
					ContactGroup chat = (ContactGroup) chats.get(i);
					if (chat != null) {
						chat.setMessageCount(chat.getMessages().size() >= 0 ? chat.getMessages().size() : 0);
					}
				}
			}
		}
		// Cleared before MainActivity starts, ending the starting phase raised in onCreate.
		CoreControler.appStarting = false;
		activity.startActivity(intent);
		ApplicationManager.finishTopActivity();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public final String getActivityName() {
		return className;
	}

	public final void initApp() {
		// Reset first; within this method it is set true again only for a pinned account.
		CoreControler.listDirty = false;
		CoreControler.instance.initCore();
		// "1".equals tolerates a missing preference: null or any other value leaves the feature
		// off.
		CoreControler.sinaWeiboEnabled = "1"
				.equals(CoreControler.instance
						.getPref(AppConfig.sinaWeiboEnableKey));
		if (getWindowManager() != null) {
			WindowManager wm = getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			// Stored as "width*height", so a 480 by 800 display gives "480*800". Without a window
			// manager the fixed "240*320" is used.
			CoreControler.screenResolution = width + "*" + height;
		} else {
			CoreControler.screenResolution = "240*320";
		}
		CoreControler.density = this.getResources().getDisplayMetrics().density;
		CoreControler.chatDatabase = ChatDatabase.getInstance(this);
		CoreControler.appPreferences = AppPreferences.getInstance(this);
		// The null checks keep objects from an earlier run, so a repeated initApp reuses the same
		// device info, bookmark, players and monitor.
		if (CoreControler.clientInfo == null) {
			CoreControler.clientInfo = CoreControler.appPreferences.loadDeviceInfo();
		}
		if (CoreControler.pendingBookmark == null) {
			CoreControler.pendingBookmark = CoreControler.appPreferences.loadBookmark();
		}

		if (CoreControler.alertPlayer == null)
			CoreControler.alertPlayer = MediaPlayer.create(
					this.getApplicationContext(), R.raw.news);
		if (CoreControler.soundPlayer == null)
			CoreControler.soundPlayer = MediaPlayer.create(
					this.getApplicationContext(), R.raw.upline);
		if (CoreControler.networkMonitor == null) {
			CoreControler.networkMonitor = new NetworkMonitor(CoreControler.instance.getApplicationContext());
			if (CoreControler.getNetworkMonitor().isNetworkAvailable())
				NetworkManager.setConnectionType(CoreControler.getNetworkMonitor().getNetworkType());

		}
		// An exception from getLastLoginAccount is swallowed, leaving account at its prior value.
		// The finally block still passes that value, possibly null, to createUser.
		try {
			CoreControler.account = CoreControler.chatDatabase.getLastLoginAccount();
		} catch (Exception e) {
		} finally {
			CoreControler.chatDatabase.createUser(CoreControler.account);
		}
		if (null != CoreControler.account) {
			// Matches the state SettingsActivity sets when its online-only box is ticked.
			if (CoreControler.account.isPinned()) {
				CoreControler.sortType = 1;
				CoreControler.listDirty = true;
			}
			byte[] avt = CoreControler.chatDatabase.loadSelfHeadIcon(CoreControler.account.getUserId());
			if (null != avt)
				CoreControler.account.setAvatarBytes(avt);
			CoreControler.chatDatabase.prepareUserTables(CoreControler.account.getUserId());

			// Failures from event 2 are logged, not rethrown, so startup still reaches the events
			// below and the started flags.
			try {
				CoreControler.instance.onEventReceived(2, null);
			} catch (Exception ex) {
				DebugLog.logException(ex);
			}
		}

		CoreControler.instance.sendEvent(0, NetworkManager.getConnectionType(), false);

		CoreControler.instance.dispatchEvent(0, (Object) null);
		initialized = true;
		CoreControler.started = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityMode = 0;
		CoreControler.appStarting = true;

		super.onCreate(savedInstanceState);
		if (CoreControler.loggedIn) {
			Intent intent = new Intent(this, MainActivity.class);
			if (CoreControler.account != null)
				intent.putExtra("qlogin", true);

			startActivity(intent);
			ApplicationManager.finishTopActivity();
		} else {
			setContentView(R.layout.welcome_index);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			initialized = false;
			initThread = new HandlerThread("init");
			initThread.start();
			initLooper = initThread.getLooper();
			initHandler = new Handler(initLooper);
			// Both tasks run on the init thread in post order, and the second waits at least one
			// second.
			initHandler.post(new InitTask(this));
			initHandler.postDelayed(new SplashWaitRunnable(this), 1000);
		}
	}
}
