/*
 * Reacts to connectivity broadcasts by tearing down or re-establishing the messenger connection
 * held in CoreControler's shared static state, then posts an ongoing status-bar notification for
 * the outcome. The first block sets state to offState or onState, or leaves it at -1 if the action
 * differs or an exception occurs. The second block turns that state into the notification. Any
 * exception while building or posting it ends the method silently.
 */
package cn.syvilor.messenger.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.support.DebugLog;

/**
 * @name ConnecvityNotifyReceived.java
 * @content Network changed
 */
public class ConnecvityNotifyReceived extends BroadcastReceiver {
	/**
	 * Values for state; -1 marks an unhandled or failed broadcast.
	 */
	final int offState = 0;
	final int onState = 1;

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
		int state = -1;
		Notification iConnState;
		iConnState = null;
		if (paramIntent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			try {
				DebugLog.logVerbose("ConnecvityNotifyReceived netACTION onReceive....");
				boolean isNetfailover = paramIntent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			
				NetworkMonitor networkMonitor = CoreControler.getNetworkMonitor();
				Context context = CoreControler.instance.getApplicationContext();
				boolean isNetwork = networkMonitor.isNetworkAvailable();

				// Both the broadcast's no-connectivity extra and the monitor's own check are
				// consulted; either one reporting no network takes the offline branch.
				if (isNetfailover || (false == isNetwork)) {
					DebugLog.logVerbose("ConnecvityNotifyReceived onReceive line off");

					iConnState = null;
					CoreControler.disconnect();
					CoreControler.account.setStatusText("");

					CoreControler.loginStage = 7;
					state = offState;
				} else {
					DebugLog.logVerbose("ConnecvityNotifyReceived onReceive line on");

					iConnState = null;
					CoreControler.networkDisconnected = false;
					CoreControler.connectionClosed = false;
					// Its return value is discarded; the parity test below reads the two static
					// type codes.
					NetworkManager.getConnectionType();
					int tmpval = Math.abs(NetworkManager.connectionTypeCode
							- NetworkManager.currentConnectionType);
					// An even difference, including equal codes, reconnects; e.g. codes 1 and 3
					// differ by 2 and reconnect, while 1 and 2 differ by 1 and cancel the pending
					// connection task instead.
					int tmpResult = tmpval % 2;
					if (tmpResult == 0) {
						// If the network was already started, close-then-open is enough; otherwise
						// it also reports onResultReceived(3, null) and sets networkStarted so
						// later broadcasts take this first path.
						if (CoreControler.networkStarted) {
							CoreControler.instance.closeConnection();
							CoreControler.instance.openConnection();

						} else {
							if (CoreControler.isInBackground) {
								CoreControler.instance.closeConnection();
							}
							CoreControler.instance.closeConnection();
							CoreControler.instance.openConnection();
							
							CoreControler.instance.onResultReceived(3, null);
							CoreControler.networkStarted = true;
						}
					}
					else {
						if (null != CoreControler.instance.connectionTask) {
							CoreControler.instance.connectionTask.cancel();
							CoreControler.instance.connectionTask = null;
						}
						CoreControler.connectionMode = 3;
						CoreControler.instance
								.handleEvent(0, (Object) null);
					}
					state = onState;
				}
			} catch (Exception e) {
				state = -1;
			}
		} 

		try {
			switch (state) {
			case onState: {
				iConnState = new Notification(R.drawable.msn, CoreControler.instance
						.getApplicationContext().getText(R.string.foregroundservice),
						System.currentTimeMillis());
				break;
			}
			case offState: {
				iConnState = new Notification(R.drawable.msn222,
						CoreControler.instance.getApplicationContext().getText(
								R.string.foregroundservice_clientNotrunning),
						System.currentTimeMillis());;
				break;
			}
			}
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.setClass(CoreControler.instance.getBaseContext(), CoreControler.getCurrentActivity()
					.getClass());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// When state is still -1, iConnState is null here and the resulting exception is
			// caught below, so nothing is posted.
			iConnState.flags |= Notification.FLAG_ONGOING_EVENT;
			int rid = R.drawable.msn;
			// The offline icon is chosen when there is no account or its status is 0, regardless
			// of network state.
			if (CoreControler.account == null
					|| CoreControler.account.getStatus() == 0) {
				rid = R.drawable.msn_offline;
			}
			Notification statusBar = new Notification(rid, null,
					System.currentTimeMillis());
			// The title is the running or not-running text by state, followed by the account name
			// in parentheses when one is set, e.g. "(name)".
			statusBar.setLatestEventInfo(CoreControler.instance
					.getApplicationContext(),
					(state == onState ? CoreControler.instance
							.getText(R.string.foregroundservice_clientrunning)
							: CoreControler.instance
									.getText(R.string.foregroundservice_clientNotrunning))
							+ ((CoreControler.account != null && CoreControler.account
									.getName() != null) ? ("(" + CoreControler.account
									.getName() + ")") : ""), CoreControler.account.getStatusMessage(),
					PendingIntent.getActivity(CoreControler.instance
							.getBaseContext(), 0, notificationIntent, 0));

			statusBar.flags |= Notification.FLAG_ONGOING_EVENT;
			// Posting under id 0 replaces the previous notification with that id.
			CoreControler.instance.getNotificationManager().notify(0, statusBar);
		} catch (Exception e) {
			return;
		}

	}

};
