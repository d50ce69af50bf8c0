/*
 * Base activity for the app's screens, sharing an error notification bar, a prompt dialog, phone
 * and SMS helpers, and lifecycle bookkeeping. onCreate pushes the activity onto
 * ApplicationManager's stack. When the new activity is mode 2, it also finishes the earlier mode-2
 * activities. The bar's views come from the parent activity when one exists; otherwise
 * getActivityName selects layout-specific ids. showNotifyInActivity also restarts a 20-second
 * BaseRefreshTimerTask. onResume, onStart and onStop read and reset flags on CoreControler and
 * send it numbered events. Subclasses supply getActivityName and set activityMode before calling
 * super.onCreate.
 */
package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.core.ApplicationManager;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends Activity {
	/**
	 * Read by onCreate: only the value 2 triggers closing other mode-2 activities, so it must be
	 * assigned before super.onCreate runs.
	 */
	protected int activityMode;
	/**
	 * Replaced on every showNotify call and cancelled in onDestroy; clearNotify only drops the
	 * reference without cancelling it.
	 */
	Timer notifyTimer = null;
	Handler handler = new BaseActivityHandler(this);

	TimerTask notifyTimerTask = null;
	
	/**
	 * Null until showErrorNotify or showNotifyInActivity looks the bar up; hideNotify acts on
	 * whatever view was found last.
	 */
	RelativeLayout toEraseNotify = null;
	RelativeLayout notifyToast = null;
	private TextView notifyErrorInfo = null;

	/**
	 * Set true by startConversation, goBack, markFinishing and onDestroy, and reset to false in
	 * onCreate and onStart.
	 */
	public boolean finishing;
	
	/**
	 * Holds the dialog most recently built by showPromptDialog.
	 */
	public AlertDialog dialog = null;

	
	public static void showToast(Context context, String description) {
		Toast toast;		
		toast = Toast.makeText(context, description, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * divideMessage splits long text into SMS-sized parts, and each part is sent separately with
	 * no sent or delivery intents, so no result is reported back.
	 */
	public static void sendSms(String number, String msg) {
		DebugLog.logVerbose("sendSMS");
		SmsManager manager = SmsManager.getDefault();
		ArrayList<String> msgs = manager.divideMessage(msg);
		for (String msg_content : msgs) {
			manager.sendTextMessage(number, null, msg_content, null, null);
		}		
	}

	static void clearNotify(BaseActivity activity) {
		activity.notifyTimer = null;
	}

	/**
	 * Shows the notify bar with the given message
	 * 
	 * @param errorMsg
	 */
	public final void showErrorNotify(String errorMsg) {
		// A hosted activity uses the parent's bar ids; otherwise the activity name picks its own
		// ids, and a name matching no branch shows nothing. Unlike showNotifyInActivity, no timer
		// is started here and RegisterActivity has no branch.
		if (this.getParent() != null) {
			this.toEraseNotify = (RelativeLayout) this.getParent().findViewById(
					R.id.toEraseNotify);
			this.notifyToast = (RelativeLayout) this.getParent().findViewById(
					R.id.notify_toast);
			this.notifyErrorInfo = (TextView) this.getParent().findViewById(
					R.id.notify_errorInfo);
			// The bar is shown only if all three views exist; the fields still keep the lookup
			// results, which may be null.
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				this.notifyErrorInfo.setText(errorMsg);
				this.toEraseNotify.setVisibility(View.VISIBLE);
			}
		} else if (this.getActivityName().equals(
				"cn.syvilor.messenger.activity.ConversationActivity")) {
			this.toEraseNotify = (RelativeLayout) this
					.findViewById(R.id.toEraseNotify_in_conversation);
			this.notifyToast = (RelativeLayout) this
					.findViewById(R.id.notify_toast_in_conversation);
			this.notifyErrorInfo = (TextView) this
					.findViewById(R.id.notify_errorInfo_in_conversation);
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				this.notifyErrorInfo.setText(errorMsg);
				this.toEraseNotify.setVisibility(View.VISIBLE);
			}
		} else if (this.getActivityName().equals(
				"cn.syvilor.messenger.activity.AddRosterActivity")) {
			this.toEraseNotify = (RelativeLayout) this
					.findViewById(R.id.toEraseNotify_in_roster);
			this.notifyToast = (RelativeLayout) this
					.findViewById(R.id.notify_toast_in_roster);
			this.notifyErrorInfo = (TextView) this
					.findViewById(R.id.notify_errorInfo_in_roster);
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				this.notifyErrorInfo.setText(errorMsg);
				this.toEraseNotify.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hide Error Notify
	 */
	public final void hideNotify() {
		// Does nothing before any bar has been looked up or when it is already hidden.
		if (toEraseNotify != null && toEraseNotify.getVisibility() == View.VISIBLE) {
			toEraseNotify.setVisibility(View.GONE);
		}
	}

	/**
	 * Show new Conversation
	 * 
	 * @param buddy
	 */
	public final void startConversation(Buddy buddy) {
		// Needs a buddy with an email, which travels as the CURR_CONTACTCID extra;
		// REORDER_TO_FRONT brings an existing ConversationActivity forward instead of stacking a
		// new one.
		if (buddy != null && buddy.getEmail() != null) {
			Intent intent = new Intent(this, ConversationActivity.class);
			intent.putExtra("CURR_CONTACTCID", buddy.getEmail());
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			finishing = true;
			startActivity(intent);
		}
	}

	/**
	 * Delay before BaseRefreshTimerTask runs: 20 × 1000 = 20 000 ms.
	 */
	static final int NOTIFY_TIME = 20 * 1000;

	// Show the notifies PopView
	private void showNotify(String errorMsg) {
		// Callers have already checked that all three views are non-null. If the bar is already
		// visible, the text is not replaced and only the timer restarts.
		this.toEraseNotify.setOnClickListener(new BaseToolbarHideListener(this));
		if (this.toEraseNotify.getVisibility() != View.VISIBLE) {
			this.notifyErrorInfo.setText(errorMsg);
			this.toEraseNotify.setVisibility(View.VISIBLE);
		}
		this.notifyToast
				.setOnClickListener(new BaseToolbarToggleListener(this));
		// The old timer and task are cancelled before new ones are made, so only the latest call's
		// task fires. For example, calls at 0 s and 15 s produce one run at 35 s.
		if (this.notifyTimer != null) {
			this.notifyTimer.cancel();
		}
		this.notifyTimer = new Timer();
		if (this.notifyTimerTask != null) {
			this.notifyTimerTask.cancel();
		}
		this.notifyTimerTask = new BaseRefreshTimerTask(this);
		this.notifyTimer.schedule(this.notifyTimerTask, NOTIFY_TIME);
	}

	static void clearNotifyInfo(BaseActivity activity) {
		activity.notifyTimerTask = null;
	}
	
	/**
	 * Hook that onStart calls with the object stored in pendingValues under the current activity's
	 * name; by default it does nothing.
	 */
	public void onRestoreState(Object state) {
		
	}
	
	/**
	 * onStart calls this when CoreControler.nightMode is false and onReady2 when it is true.
	 */
	public void onNotReady() {
	}

	

	public void onReady2() {
	}

	public final void callPhone(String num) {
		// Empty numbers are ignored; ACTION_CALL dials immediately rather than opening the dialer.
		if (StringUtils.isNotEmpty(num)) {
			DebugLog.logVerbose("CallPhone num=" + num);
			Uri uri = Uri.parse("tel:" + num);
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
		}
	}

	/**
	 * Uses the same view lookup as showErrorNotify and adds a RegisterActivity branch, but goes
	 * through showNotify so the 20-second task is scheduled.
	 */
	public final void showNotifyInActivity(String errorMsg) {
		if (this.getParent() != null) {
			this.toEraseNotify = (RelativeLayout) this.getParent().findViewById(
					R.id.toEraseNotify);
			this.notifyToast = (RelativeLayout) this.getParent().findViewById(
					R.id.notify_toast);
			this.notifyErrorInfo = (TextView) this.getParent().findViewById(
					R.id.notify_errorInfo);
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				showNotify(errorMsg);
			}
		} else if (this.getActivityName().equals(
				"cn.syvilor.messenger.activity.ConversationActivity")) {
			this.toEraseNotify = (RelativeLayout) this
					.findViewById(R.id.toEraseNotify_in_conversation);
			this.notifyToast = (RelativeLayout) this
					.findViewById(R.id.notify_toast_in_conversation);
			this.notifyErrorInfo = (TextView) this
					.findViewById(R.id.notify_errorInfo_in_conversation);
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				showNotify(errorMsg);
			}
		} else if (this.getActivityName().equals(
				"cn.syvilor.messenger.activity.AddRosterActivity")) {
			this.toEraseNotify = (RelativeLayout) this
					.findViewById(R.id.toEraseNotify_in_roster);
			this.notifyToast = (RelativeLayout) this
					.findViewById(R.id.notify_toast_in_roster);
			this.notifyErrorInfo = (TextView) this
					.findViewById(R.id.notify_errorInfo_in_roster);
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				showNotify(errorMsg);
			}
		} else if (this.getActivityName().equals(
				"cn.syvilor.messenger.activity.RegisterActivity")) {
			this.toEraseNotify = (RelativeLayout) this
					.findViewById(R.id.toEraseNotify_in_register);
			this.notifyToast = (RelativeLayout) this
					.findViewById(R.id.notify_toast_in_register);
			this.notifyErrorInfo = (TextView) this
					.findViewById(R.id.notify_errorInfo_in_register);
			if (this.toEraseNotify != null && this.notifyToast != null
					&& this.notifyErrorInfo != null) {
				showNotify(errorMsg);
			}
		}
	}

	/**
	 * Back to Page
	 */
	public void goBack() {
			// The finishing flag is set after ApplicationManager finishes the top activity.
			ApplicationManager.finishTopActivity();
			finishing = true;
	}

	public final void markFinishing() {
		finishing = true;
	}

	/**
	 * Must return the fully qualified class name: the notify methods compare it to fixed strings,
	 * and onStart uses it as the pendingValues key.
	 */
	public abstract String getActivityName();

	/**
	 * Shows a prompt dialog; width selects the dialog type (0 to 3)
	 * 
	 * @param title
	 * @param message
	 * @param width
	 * @param showbutton
	 * @param appName
	 * @param closeApplication
	 */
	public final void showPromptDialog(String title, String message, int width, 
			int showbutton, String appName, int closeApplication) {
		// Values of width outside 0 to 3 show no dialog and leave the dialog field unchanged.
		// Every case attaches its own key listener and prints and swallows exceptions thrown while
		// showing the dialog.
		switch (width) {
		// Case 0 is an information dialog with a single button that has no click handler; its
		// title comes from the application context.
		case 0:
			dialog = new TitleDialogBuilder(this)
					.setTitleWithIcon(
							CoreControler.instance.getApplicationContext().getString(
									R.string.dialog_title_prompt),
							R.drawable.pop_icon_about).setMessage(message)
					.setPositiveButton(R.string.dialog_str_ensure, null)
					.create();

			try {
				dialog
						.setOnKeyListener(new BaseBackKeyListener(this
								));
				if (dialog != null) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Case 1 offers adding the contact named by appName or refusing; refusing passes
		// showbutton and closeApplication to the send-message listener.
		case 1:
			dialog = new TitleDialogBuilder(this)
					.setTitleWithIcon(getString(R.string.dialog_title_prompt),
							R.drawable.pop_icon_about)
					.setMessage(message)
					.setPositiveButton(R.string.dialog_str_add,
							new BaseAddContactClickListener(this, 
									appName))
					.setNegativeButton(R.string.dialog_str_refuse,
							new BaseSendMessageClickListener(this, 
									showbutton, appName, closeApplication))
					.create();
			try {
				dialog.setOnKeyListener(new BaseSoftKeyListener(
						this));
				if (dialog != null) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Case 2 uses the caller's title. The negative label reads exit when closeApplication is 1
		// and cancel otherwise, and the same flag is passed to both listeners.
		case 2:
			dialog = new TitleDialogBuilder(this, false)
					.setTitleWithIcon(title, R.drawable.pop_icon_about)
					.setMessage(message)
					.setPositiveButton(
							getString(R.string.dialog_str_ensure),
							new BaseOpenUrlClickListener(this, 
									appName, closeApplication))
					.setNegativeButton(
							getString(closeApplication == 1 ? R.string.exit
									: R.string.alert_dialog_cancel),
							new BaseExitClickListener(
									this, closeApplication)).create();

			try {
				dialog.setOnKeyListener(new BaseMenuKeyListener(
						this));
				if (dialog != null) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			// Before the dialog is built, event 12 is sent with a StringList titled with
			// LoginActivity's class name.
			StringList prArray = new StringList();
			prArray.title = LoginActivity.className;
			CoreControler.instance.sendEvent(12, prArray);
			dialog = new TitleDialogBuilder(this)
					.setTitleWithIcon(getString(R.string.dialog_title_prompt),
							R.drawable.pop_icon_about)
					.setMessage(message)
					.setPositiveButton(R.string.dialog_str_ensure,
							new BaseDismissClickListener(this))
					.setOnCancelListener(
							new BaseCancelListener(this)).create();
			try {
				dialog
						.setOnKeyListener(new BaseHomeKeyListener(
								this));
				if (dialog != null) {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The activity is pushed first, so the new one sits at index size-1, and the loop
			// starts one below it.
			ApplicationManager.pushActivity(this);

			// finish the earlier stacked activities that also use mode 2
			for (int i = ApplicationManager.activityStack.size() - 2; i > 0; i--) {
				if (activityMode == 2
						&& 2 == ((BaseActivity) ApplicationManager.activityStack.get(i)).activityMode) {
					((BaseActivity) ApplicationManager.activityStack.get(i)).finish();
					ApplicationManager.activityStack.remove(i);
				}
			}
			finishing = false;
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public void onDestroy() {
		try {
			this.finishing = true;			
			// Timer.cancel discards the scheduled task, so it cannot run after the activity is
			// destroyed.
			if (this.notifyTimer != null) {
				this.notifyTimer.cancel();
			}
			super.onDestroy();
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * process Key down
	 * 
	 * @param keyCode
	 *            : key code
	 * @param event
	 *            : key event
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			Activity parent = this.getParent();
			// A hosted activity forwards every key to its parent and still returns false. A
			// standalone one handles only BACK, through goBack, and consumes it.
			if (parent != null) {
				parent.onKeyDown(keyCode, event);
			} else {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					this.goBack();
					return true;
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return false;
	}

	protected void onPause() {
		super.onPause();
	};

	protected void onResume() {
		try {
			CoreControler.isInBackground = false;
			// Clears notification id 0 as soon as any activity resumes.
			CoreControler.instance.getNotificationManager().cancel(0);
			if (CoreControler.openConversationPending) {
				// The flag is cleared before the check, so a pending open is consumed only once;
				// if ConversationActivity is already current, nothing is opened.
				CoreControler.openConversationPending = false;
				if (!ConversationActivity.className
						.equals(CoreControler.instance
								.currentActivity().getActivityName())) {
					Intent localIntent2 = new Intent(this,
							ConversationActivity.class);
					localIntent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					localIntent2.putExtra(
							"CURR_CONTACTCID",
							CoreControler.pendingContactCid);
					startActivity(localIntent2);
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		super.onResume();

	}

	protected void onStart() {
		try {
			super.onStart();
			this.finishing = false;
			// The state is looked up by the current activity's name, not this instance's. It is
			// removed after onRestoreState, so it is restored only once.
			Object stateObject = CoreControler.instance.pendingValues
					.get(CoreControler.instance
							.currentActivity().getActivityName());
			if (stateObject != null) {
				CoreControler.instance.currentActivity()
						.onRestoreState(stateObject);
				CoreControler.instance.pendingValues
						.remove(CoreControler.instance
								.currentActivity().getActivityName());
			}
			// Each flag is reset after its event (10 with primaryRoute, 7 with secondaryRoute) is
			// sent, so each event goes out once per flag raise.
			if (CoreControler.instance.isForeground) {
				CoreControler.instance
						.sendEvent(10,
								CoreControler.instance.primaryRoute);
				CoreControler.instance.isForeground = false;
			}
			if (CoreControler.instance.isBackgrounded) {
				CoreControler.instance
						.sendEvent(7,
								CoreControler.instance.secondaryRoute);
				CoreControler.instance.isBackgrounded = false;
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		// These hooks run outside the try block, so one of them runs even if the code above threw.
		if (CoreControler.nightMode){
			onReady2();
		} else {
			onNotReady();
		}
	}

	public void onStop() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first entry is read: the task at the front, whose top activity's package shows
		// whether another app has taken the foreground.
		List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(2);

		ComponentName cn = task.get(0).topActivity;

		String topActivity = cn.getPackageName();
		// Event 13 is sent only when another package is on top and a current activity exists. Its
		// items are, in order: 0, the activity's class, endTime, loginEmail.
		if (!topActivity.equals("cn.syvilor.messenger")) {
			String endTime = "";
			// These defaults are sent unless an account is logged in; endTime is wrapped in
			// parentheses and stays empty when the account has no end time.
			String loginEmail = "未登录";
			if (CoreControler.instance.currentActivity() != null) {
				if (CoreControler.account != null
						&& CoreControler.loggedIn) {
					loginEmail = CoreControler.account
							.getLoginName();
					if (CoreControler.account
							.getEndTime() != null) {
						endTime = "(" +CoreControler.account.getEndTime() + ")";
					}
				}
				StringList prArray = new StringList();
				prArray.items.add(new Integer(0));
				prArray.items.addElement(CoreControler.instance
						.currentActivity().getClass());
				prArray.items.addElement(endTime);
				prArray.items.addElement(loginEmail);
				CoreControler.instance.sendEvent(
						13, prArray);
			}
		}
		super.onStop();
	}
}
