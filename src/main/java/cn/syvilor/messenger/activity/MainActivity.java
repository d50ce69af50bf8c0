/*
 * Hosts one child activity at a time inside the body layout as a tab container, and a bottom bar
 * switches between the tabs. Tab ids -1 to 3 map to the login, contacts, session list (or its
 * logged-out view), web info and session logged-out children. On a cold start, meaning
 * CoreControler is neither started nor restored, onCreate does several things before showing the
 * login tab. It copies stored preferences into CoreControler's static fields, opens the chat
 * database and preferences, and loads the last account and its stored chats into contactMap. It
 * then starts or reconfigures the network. Almost all state is shared through CoreControler
 * statics, and this activity registers itself there as mainActivity at the end of onCreate. Menus
 * and menu selections are handed to whichever child is current.
 */
package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.constants.CodeIndex;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.PersonalContact;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.service.AppPreferences;
import cn.syvilor.messenger.service.ChatDatabase;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Main activity
 * 
 */
public class MainActivity extends ActivityGroup implements OnClickListener {


	// 底栏未选中图片
	private static final int unselectedIcons[] = {
			R.drawable.bottombar_1_1_unselected,
			R.drawable.bottombar_2_unselected,
			R.drawable.bottombar_3_unselected };

	// 底栏选中图片
	private static final int selectedIcons[] = {
			R.drawable.bottombar_1_1_selected,R.drawable.bottombar_2_selected,
			R.drawable.bottombar_3_selected };

	// 底栏 1.1， 2， 3
	private ImageView firstTabIcon, secondTabIcon, thirdTabIcon;

	/**
	 * Tab id last passed to selectTab from a click or from the launch intent. Saved under "flag"
	 * so a recreated activity can reselect it.
	 */
	private int currentTab = -1;

	/**
	 * Menu last given to onCreateOptionsMenu, kept so the MENU key can rebuild it. It stays null
	 * until the first menu is created.
	 */
	private Menu menu = null;

	// 显示框
	private LinearLayout bodyLayout;

	// 显示未读条目条目数.
	private RelativeLayout sessionToolbar;
	private TextView sessionNumberText;

	/**
	 * Public handler, constructed with a reference to this activity.
	 */
	public Handler handler = new MainHandler(this);

	/**
	 * 切换显示框
	 * 
	 * @param localActivityId
	 * @param activityClass
	 */
	private void switchActivity(final String localActivityId,
			final Class activityClass) {

		// Set the current activity in the CoreControler.
		CoreControler.setCurrentActivity(activityClass);

		// Switch
		bodyLayout.removeAllViews();
		// The local id keys the child in the LocalActivityManager, and its decor view becomes the
		// only child of bodyLayout. Clearing the body first keeps just one tab visible.
		bodyLayout.addView(getLocalActivityManager().startActivity(
				localActivityId, new Intent(this, activityClass)).getDecorView());
	}

	/**
	 * 显示remark条目数.
	 */
	public final synchronized void updateSessionNumber() {

		DebugLog.logVerbose("Begin synchronized sessionNumber()");
		// The badge counts contactMap entries whose isHidden() is true. For example, three such
		// groups show "3", and zero hides the badge instead of showing "0".
		int i = 0;

		// Recalculate the unread sessions.

		for (ContactGroup sessionItem : (Collection<ContactGroup>) CoreControler.contactMap.values()) {
			if (sessionItem.isHidden()) {
				i++;
			}
		}

		// Show/hide the unread session number.
		if (i > 0) {

			sessionNumberText.setText(i + "");
			sessionNumberText.setVisibility(View.VISIBLE);

		} else {

			sessionNumberText.setVisibility(View.GONE);
		}

		DebugLog.logVerbose("after synchronized sessionNumber()");

	}

	/**
	 * Marks the current child as finishing, sets the three bottom icons and swaps in the child for
	 * tabId. An id outside -1 to 3 does nothing beyond marking the child.
	 */
	public final void selectTab(int tabId) {

		Activity currentActivity;

		currentActivity = getLocalActivityManager().getCurrentActivity();


		// The cast requires every hosted child to extend BaseActivity.
		if (currentActivity != null) {
			((BaseActivity) currentActivity).markFinishing();
		}

		switch (tabId) {
		// Logged-out counterpart of tab 0: the first icon is highlighted the same way, but the
		// login screen is shown.
		case -1:

			firstTabIcon.setImageResource(selectedIcons[0]);
			secondTabIcon.setImageResource(unselectedIcons[1]);
			thirdTabIcon.setImageResource(unselectedIcons[2]);

			switchActivity(LoginActivity.className, LoginActivity.class);
			break;

		case 0:

			// While logged in, each contacts-tab opening increments contactTabCount. Event 36 is
			// sent only when the count before incrementing is a multiple of featureCheckInterval,
			// so with an interval of 5 the openings at counts 0, 5 and 10 send it. The interval
			// must be nonzero or the modulo throws.
			if (CoreControler.loggedIn
					&& (CoreControler.contactTabCount % CoreControler.featureCheckInterval == 0)) {

				// Send the event to CoreControler object.
				CoreControler.instance.sendEvent(36,
						new String[] { "1" });
				CoreControler.contactTabCount = CoreControler.contactTabCount
						+ 1;
			} else if (CoreControler.loggedIn) {
				CoreControler.contactTabCount = CoreControler.contactTabCount
						+ 1;
			}

			firstTabIcon.setImageResource(selectedIcons[0]);
			secondTabIcon.setImageResource(unselectedIcons[1]);
			thirdTabIcon.setImageResource(unselectedIcons[2]);

			switchActivity(ContactListActivity.className, ContactListActivity.class);

			break;

		case 1:

			firstTabIcon.setImageResource(unselectedIcons[0]);
			secondTabIcon.setImageResource(selectedIcons[1]);
			thirdTabIcon.setImageResource(unselectedIcons[2]);

			// An empty contactMap shows the logged-out session view even to a logged-in user.
			if (CoreControler.contactMap.size() == 0) {
				switchActivity(SessionNotLoginActivity.className, SessionNotLoginActivity.class);
			} else {
				switchActivity(SessionListActivity.className, SessionListActivity.class);
			}
			break;

		case 2:

			firstTabIcon.setImageResource(unselectedIcons[0]);
			secondTabIcon.setImageResource(unselectedIcons[1]);
			thirdTabIcon.setImageResource(selectedIcons[2]);

			switchActivity(WebInfoActivity.className, WebInfoActivity.class);

			// The session toolbar is made visible here only. No branch of this method hides it.
			if (CoreControler.loggedIn) {
				sessionToolbar.setVisibility(View.VISIBLE);
			}

			break;

		// Highlights the same icon as tab 1 but always shows the logged-out session view; onClick
		// picks it when the user is not logged in.
		case 3:

			firstTabIcon.setImageResource(unselectedIcons[0]);
			secondTabIcon.setImageResource(selectedIcons[1]);
			thirdTabIcon.setImageResource(unselectedIcons[2]);

			switchActivity(SessionNotLoginActivity.className,
					SessionNotLoginActivity.class);

			break;
		}
	}

	@Override
	public void onClick(View v) {

		// The soft keyboard is hidden before any tab switch so it does not stay over the new
		// child.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		switch (v.getId()) {
		// The first icon opens contacts when logged in and the login tab otherwise. currentTab is
		// stored first so onSaveInstanceState records the choice.
		case R.id.bottom_1_1:

			if (CoreControler.loggedIn) {

				currentTab = 0;

			} else {

				currentTab = -1;
			}

			selectTab(currentTab);

			break;

		// Session taps arrive through the toolbar, since secondTabIcon gets no click listener and
		// only shows the selection state.
		case R.id.main_toolbar_session:

			if (CoreControler.loggedIn) {

				currentTab = 1;

			} else {

				currentTab = 3;
			}

			selectTab(currentTab);

			break;

		case R.id.bottom_3:

			currentTab = 2;

			selectTab(2);

			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logVerbose("MainActivity::OnCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		new MainTouchListener(this);

		firstTabIcon = (ImageView) findViewById(R.id.bottom_1_1);
		firstTabIcon.setOnClickListener(this);

		secondTabIcon = (ImageView) findViewById(R.id.bottom_2);

		thirdTabIcon = (ImageView) findViewById(R.id.bottom_3);
		thirdTabIcon.setOnClickListener(this);

		sessionToolbar = (RelativeLayout) findViewById(R.id.main_toolbar_session);
		bodyLayout = (LinearLayout) findViewById(R.id.main_body);
		// The unread badge lives inside the session toolbar, so it is looked up from there.
		sessionNumberText = (TextView) sessionToolbar
				.findViewById(R.id.sessionNumber);
		sessionToolbar.setOnClickListener(this);

		// Core state already exists, so only the tab is chosen, from the "flag" extra. With no
		// tab but "qlogin" set, the contacts tab is shown and the user is marked logged in.
		if (CoreControler.started || CoreControler.appRestored) {

			DebugLog.logVerbose("==========2");

			Intent intent = getIntent();
			// A missing "flag" extra yields -1, which selects the login tab.
			currentTab = intent.getIntExtra("flag", -1);

			boolean quickLogin = intent.getBooleanExtra("qlogin", false);

			if (currentTab < 0 && quickLogin) {
				selectTab(0);
				// loggedIn is set after selectTab(0), so the contact-tab counting in selectTab
				// still sees the previous login state.
				CoreControler.loggedIn = true;
			} else {
				selectTab(currentTab);
			}

		} else {

			// Cold start: the steps below fill CoreControler's static state in order before the
			// login tab is shown.
			CoreControler.tempFilePaths = null;

			CodeIndex.populateIndex();

			// Read shared preferences.
			SharedPreferences sp = CoreControler.instance
					.getSharedPreferences("msn_debug",
							Context.MODE_PRIVATE);

			// Preferences are read from the "msn_debug" file through CoreControler.instance. Each
			// flag falls back to its current static value or to false.
			CoreControler.hasAcceptTOU = sp
					.getBoolean(
							"hasAcceptTOU",
							CoreControler.hasAcceptTOU);

			CoreControler.isDebug = sp.getBoolean(
					"isDebug",
					CoreControler.isDebug);

			CoreControler.isShowDebugInChat = sp.getBoolean(
					"isShowDebugInChat", false);

			CoreControler.isLog = sp.getBoolean(
					"isLog",
					CoreControler.isLog);
			CoreControler.isShowLogin = sp.getBoolean(
					"isshowlogin",
					false);

			// The log file is opened only when the stored isLog flag is true.
			if (CoreControler.isLog) {
				DebugLog.openLogFile();
			}

			CoreControler.isDirectUseIpForDP = sp
					.getBoolean(
							"isDirectUseIpForDP",
							CoreControler.isDirectUseIpForDP);

			// Both server-address overrides are checked in turn, so when both flags are set the
			// "handipt" value read last wins.
			if (CoreControler.isDirectUseIpForDP) {
				AppConfig.serverUrl = sp.getString(
						"DPIP", AppConfig.serverUrl);
			}

			CoreControler.isHandInputDp = sp.getBoolean("ishandinputDP", false);
			if (CoreControler.isHandInputDp) {
				AppConfig.serverUrl = sp.getString(
						"handipt",
						AppConfig.serverUrl);
			}

			CoreControler.nightMode = sp
					.getBoolean(
							"isNightMode",
							false);
			// configName is null when no "currModifyKey" is stored.
			CoreControler.instance.configName = sp.getString(
					"currModifyKey", null);

			// The "shortcut" flag is committed before the broadcast, so later cold starts skip
			// shortcut creation even if the launcher ignores the broadcast.
			if (!sp.getBoolean("shortcut", false)) {
				Editor editor = sp.edit();
				editor.putBoolean("shortcut", true);
				editor.commit();
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");// 创建快捷方式的Intent
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						getString(R.string.app_name));// 快捷方式的标题

				Intent shortcutIntent = new Intent();
				shortcutIntent.setAction("android.intent.action.MAIN");
				shortcutIntent.addCategory("android.intent.category.LAUNCHER");
				shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				// getLocalClassName is relative to the package, so joining them gives the full
				// class name, for example "cn.syvilor.messenger.activity.MainActivity".
				String cName = new StringBuilder(this.getPackageName())
						.append(".").append(this.getLocalClassName())
						.toString();

				shortcutIntent.setComponent(new ComponentName(
						this.getPackageName(), cName));
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				shortcut
						.putExtra(
								Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource.fromContext(
										MainActivity.this, R.drawable.msn));

				sendBroadcast(shortcut);
			}

			// Reset on each cold start and set again below only when the stored account has auto
			// sign-in enabled.
			CoreControler.autoSignIn = false;

			// Enabled only when the config value is exactly "1"; a null or any other value leaves
			// it false.
			CoreControler.sinaWeiboEnabled = "1"
					.equals(CoreControler.instance
							.getConfig(AppConfig.sinaWeiboEnableKey));

			// Get screen resolution.
			if (getWindowManager() != null) {
				WindowManager wm = getWindowManager();
				int w = wm.getDefaultDisplay().getWidth();
				int h = wm.getDefaultDisplay().getHeight();

				// Stored as "width*height", for example "480*800", with "240*320" when no window
				// manager is available.
				CoreControler.screenResolution = w + "*" + h;

			} else {

				CoreControler.screenResolution = "240*320";
			}

			CoreControler.density = getResources()
					.getDisplayMetrics().density;

			// Initilize chat storage.
			CoreControler.chatDatabase = ChatDatabase
					.getInstance(this);
			CoreControler.appPreferences = AppPreferences
					.getInstance(this);

			// Each of these objects is created only while its field is null, so a repeated cold
			// start reuses existing instances.
			if (CoreControler.clientInfo == null) {
				CoreControler.clientInfo = CoreControler.appPreferences
						.loadDeviceInfo();
			}

			if (CoreControler.pendingBookmark == null) {
				CoreControler.pendingBookmark = CoreControler.appPreferences
						.loadBookmark();
			}

			if (CoreControler.alertPlayer == null) {
				CoreControler.alertPlayer = MediaPlayer
						.create(getApplicationContext(), R.raw.news);
			}
			if (CoreControler.soundPlayer == null) {
				CoreControler.soundPlayer = MediaPlayer
						.create(getApplicationContext(), R.raw.upline);
			}

			// The monitor is created once. The result of isNetworkAvailable is ignored, and only
			// the network type is passed to NetworkManager.
			if (CoreControler.networkMonitor == null) {
				CoreControler.networkMonitor = new NetworkMonitor(
						CoreControler.instance
								.getApplicationContext());

				NetworkMonitor monitor = CoreControler.getNetworkMonitor();
				monitor.isNetworkAvailable();
				NetworkManager
						.setConnectionType(CoreControler.getNetworkMonitor()
								.getNetworkType());
			}

			// A failure in getLastLoginAccount is swallowed and account keeps its earlier value,
			// possibly null. createUser in finally runs either way with that value.
			try {

				CoreControler.account = CoreControler.chatDatabase
						.getLastLoginAccount(); 

			} catch (Exception e) {

			} finally {

				CoreControler.chatDatabase
						.createUser(CoreControler.account);
			}

			// For a stored account, the head icon is loaded and the user tables are prepared
			// before request 2 is posted. A failure of that request is only logged.
			if (CoreControler.account != null) {

				if (CoreControler.account.isAutoSignIn()) {
					CoreControler.signInState = 1;
					CoreControler.autoSignIn = true;
				}

				byte[] headIcon = CoreControler.chatDatabase
						.loadSelfHeadIcon(CoreControler.account
								.getUserId());

				if (headIcon != null)
					CoreControler.account.setHeadIcon(headIcon);

				// Prepare for storing the conversations.
				CoreControler.chatDatabase
						.prepareUserTables(CoreControler.account
								.getUserId());
				try {

					CoreControler.instance.postRequest(
									2, null);

				} catch (Exception e) {
					DebugLog.logException(e);
				}
			}

			NetworkManager.updateConnectionType();

			// Restarts the network when the two type codes differ by an even amount. For example,
			// 3 and 1 (difference 2) or equal codes restart, while 2 and 1 (difference 1) take the
			// else branch.
			if (Math.abs(NetworkManager.connectionTypeCode
					- NetworkManager.currentConnectionType) % 2 == 0) {

				// On the first start, an extra stopNetwork runs when in background, then stop,
				// start and event 3. networkStarted is then set, so later passes only stop and
				// start.
				if (!CoreControler.networkStarted) {

					if (CoreControler.isInBackground) {
						CoreControler.instance
								.stopNetwork();
					}

					CoreControler.instance.stopNetwork();
					CoreControler.instance.startNetwork();
					CoreControler.instance.sendEvent(
									3, null);
					CoreControler.networkStarted = true;

				} else {
					CoreControler.instance.stopNetwork();
					CoreControler.instance.startNetwork();
				}

			} else {

				// In the else branch any pending connection task is cancelled and cleared before
				// connectionMode is set to 3 and message 0 is sent.
				if (CoreControler.instance.connectionTask != null) {
					CoreControler.instance.connectionTask.cancel();
					CoreControler.instance.connectionTask = null;
				}

				CoreControler.connectionMode = 3;
				CoreControler.instance.sendMessage(0,
						null);
			}

			DebugLog.logVerbose("==========1");
			// Load the stored conversations of the account.
			ArrayList chats = CoreControler.account == null ? null : CoreControler.chatDatabase
					.loadChats(CoreControler.account
							.getUserId());

			// add a PAM control to the index.
			if (CoreControler.sinaWeiboEnabled) {
				// This entry is put before the chats, so a stored chat group named "30000" would
				// replace it.
				CoreControler.contactMap.put(
						"30000", new PersonalContact());
			}

			if (chats != null) {

				DebugLog.logVerbose("AAT_INFO=======================HAS CHATS ======================== ");

				// chatCount holds the list size and bounds the second loop below.
				CoreControler.chatCount = chats.size();

				DebugLog.logVerbose("AAT_INFO======================CHATS SIZE= " + chats.size() + " ======================== ");

				for (int i = 0; i < chats.size(); i++) {

					ContactGroup g = (ContactGroup) chats.get(i);
					CoreControler.contactMap.put(
							g.getGroupName(), g);
				}

				CoreControler.refreshSessions();

				for (int i = 0; i < CoreControler.chatCount; i++) {
					ContactGroup cg = (ContactGroup) chats
							.get(i);
					// Each group's count is set to its current member count. onPause later treats
					// members beyond that count as newly added.
					if (cg != null)
						cg.setCount(
								cg.getMembers()
										.size() >= 0 ? cg
										.getMembers().size() : 0);
				}

			}

			// A cold start always ends on the login tab.
			selectTab(-1);
		}

		// Runs after either branch, so CoreControler can reach this activity once onCreate
		// completes.
		CoreControler.mainActivity = MainActivity.this;

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Every dialog id yields the same quit confirmation. Ids 10 and 12 from onKeyDown differ
		// only in showDialog's per-id caching.
		Dialog dialog = new TitleDialogBuilder(this)
				.setTitleWithIcon(
						getString(R.string.dialog_title_prompt),
								R.drawable.pop_icon_about)
				.setMessage(R.string.are_you_sure_quit).setPositiveButton(
								R.string.dialog_str_ensure,
										new MainSyncDialogClickListener(this)).setNegativeButton(
										R.string.cancel, null).create();

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				{

					// A first SEARCH press is consumed so it cannot act on the dialog; all other
					// keys get default handling.
					if ((keyCode == KeyEvent.KEYCODE_SEARCH)
							&& (event.getRepeatCount() == 0)) {

						return true;
					}
				}
				return false;
			}
		});

		return dialog;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// The menu is cleared and rebuilt by the current child every time, which requires a child
		// to be running.
		this.menu.clear();
		Activity currentSubActivity = getLocalActivityManager()
				.getCurrentActivity();

		return currentSubActivity.onCreateOptionsMenu(this.menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		Activity currentActivity = getLocalActivityManager()
				.getCurrentActivity();

		return currentActivity.onMenuItemSelected(featureId, item);

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {

		DebugLog.logVerbose("onRestoreInstanceState");

		super.onRestoreInstanceState(bundle);

		// getInt returns 0 when "flag" is missing. A true login flag overrides the saved tab with
		// the contacts tab.
		currentTab = bundle.getInt("flag");

		CoreControler.loggedIn = bundle.getBoolean("isQuickLogin");

		if (CoreControler.loggedIn) {
			selectTab(0);
		} else {
			selectTab(currentTab);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		DebugLog.logVerbose("onSaveInstanceState");

		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onRestoreInstanceState.
		outState.putInt("flag", currentTab);
		outState.putBoolean("isQuickLogin", CoreControler.loggedIn);
	}

	@Override
	protected void onResume() {

		// The unread badge is recalculated each time the activity resumes.
		updateSessionNumber();

		super.onResume();

	}

	@Override
	protected void onPause() {

		UserAccount account = CoreControler.account;

		if (account != null) {
			if (CoreControler.contactMap != null) {

				for (String key : (Set<String>) CoreControler.contactMap.keySet()) {
					ContactGroup g = (ContactGroup) CoreControler.contactMap.get(key);
					if (g != null) {

						// For a group with more members than its recorded count, the first start
						// members are removed and request 8 is posted. For example, 5 members with
						// a count of 3 leave the last 2. The count itself is not updated here.
						int count = g.getMembers().size();
						int start = g.getCount();

						if (count > start) {
							for (int i = 0; i < start; i++) {
								g.getMembers().remove(0);
							}
							CoreControler.instance.postRequest(
											8,
											new Object[] { g,
													account.getUserId() });
						}

					}
				}
			}
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Failures while stopping the monitor or unregistering the receiver are ignored so
		// super.onDestroy still runs.
		try {
			CoreControler.networkMonitor.stopListening();
			unregisterReceiver(CoreControler.instance.networkReceiver);
		} catch (Exception e) {

		}

		super.onDestroy();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Applied on every start so a night-mode change takes effect when returning: a black body
		// with the cover shown, or a white body with it hidden.
		if (CoreControler.nightMode == true) {
			findViewById(R.id.main_body).setBackgroundColor(Color.BLACK);
			findViewById(R.id.NightCover).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_body).setBackgroundColor(Color.WHITE);
			findViewById(R.id.NightCover).setVisibility(View.GONE);
		}

		// One-shot request: the flag is cleared after switching to the web tab.
		if (CoreControler.showWebTab) {
			selectTab(2);
			CoreControler.showWebTab = false;
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		boolean mark = false;

		switch (keycode) {

		// BACK is always consumed and opens the quit dialog with id 10 in night mode or 12
		// otherwise.
		case (KeyEvent.KEYCODE_BACK):
			if (CoreControler.nightMode) {
				showDialog(10);

			} else {
				showDialog(12);
			}
			mark = true;
			break;

		// There is no break here: after the menu is rebuilt, control falls into default so the
		// superclass also handles MENU.
		case (KeyEvent.KEYCODE_MENU):

			if (menu != null) {
				onCreateOptionsMenu(menu);
			}

		default:

			mark = super.onKeyDown(keycode, event);
		}

		return mark;
	}

	@Override
	public void onStop() {

		try {
			ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> mRunningActivity = mActivityManager
					.getRunningTasks(2);
			// Only the first, topmost running task is examined. If it belongs to another package,
			// the app counts as being in the background.
			ActivityManager.RunningTaskInfo topTask = mRunningActivity.get(0);
			if (!topTask.topActivity.getPackageName().equals("cn.syvilor.messenger")) {

				CoreControler.isInBackground = true;

				// If a conversation is showing, its contact id is saved and
				// openConversationPending is set around leaving it. Any exception here, such as a
				// null current activity, is ignored.
				if (ConversationActivity.className.equals(CoreControler
						.getCurrentActivity().getActivityName())) {

					CoreControler.pendingContactCid = CoreControler.currentContact
							.getContactId();

					CoreControler
							.getCurrentActivity().goBack();

					CoreControler.openConversationPending = true;
				}

			}
		} catch (Exception e) {

		}

		super.onStop();
	}
}
