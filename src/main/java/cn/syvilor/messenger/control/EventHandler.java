/*
 * Turns messages into screen actions on the thread of the Looper it was created on. msg.what
 * chooses the action: toasts, in-screen notices, prompt dialogs, status-bar notifications,
 * heartbeat scheduling, or the contact list's update view. Most cases read a StringList from
 * msg.obj and use its items by position. Any exception thrown while handling is caught and
 * dropped, so one malformed event does not stop later ones from being handled.
 */
package cn.syvilor.messenger.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.BaseActivity;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.activity.SplashActivity;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.support.DebugLog;

import java.util.Vector;

final class EventHandler extends Handler {
    
	
	final CoreControler controler;
	
	EventHandler(CoreControler controler) {
		super();
		this.controler = controler;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			switch (msg.what) {
			case 5:
				// Cases 5 and 12 act alike: with a non-null event and a BaseActivity on screen,
				// flushPending runs before clearPending.
				StringList evt = (StringList) msg.obj;
				if ((evt != null)
						&& ((CoreControler.currentActivity() instanceof BaseActivity))) {
					controler.flushPending();
					CoreControler.clearPending();
				}
				break;
			case 0:
				StringList evt2 = (StringList) msg.obj;
				if (evt2 != null) {
					CoreControler.instance.handleEvent(evt2);
				}

				break;
			case 2:
				CoreControler.instance.exitApp();
				break;

			case 3:
				// A keep-alive is sent only while isForeground is false; case 10 sets it to true
				// when it parks a dialog. The next heartbeat is scheduled either way, so the chain
				// continues.
				DebugLog.logVerbose("Active HeartBeat Send Event");
				if (!controler.isForeground) {
					DebugLog.logVerbose("send HeartBeat from fg");
					controler.netManager.sendKeepAlive(false);
				}
				DebugLog.logVerbose("try schedule next HeartBeat");
				controler.scheduleHeartbeat();
				DebugLog.logVerbose("schedule next HeartBeat ok");

				break;
			case 12:
				StringList evt3 = (StringList) msg.obj;
				if ((evt3 != null)
						&& ((CoreControler.currentActivity() instanceof BaseActivity))) {
					controler.flushPending();
					CoreControler.clearPending();
				}
				break;
			case 6:
				StringList e = (StringList) msg.obj;
				if (e != null) {
					// Shows the first item as a toast. An empty list or no current screen shows
					// nothing.
					Vector is = e.items;
					if ((is != null) && (is.size() > 0)) {
						BaseActivity currentActivity = CoreControler
								.currentActivity();
						if (currentActivity != null) {
							String info = (String) is.get(0);
							BaseActivity.showToast(
									currentActivity.getApplicationContext(),
									info);
						}
					}
				}
				break;
			// With no activity, or only the splash screen, the object is stored for later and the
			// method returns. A newer event overwrites an older stored one. Case 9 does the same,
			// and case 10 stores into primaryRoute; BaseActivity.onStart replays both.
			case 7:
				if (((CoreControler.currentActivity() == null) || (CoreControler
						.currentActivity().getActivityName() == SplashActivity.className))) {
					controler.secondaryRoute = ((StringList) msg.obj);
					controler.isBackgrounded = true;
					return;
				}
				StringList notify = (StringList) msg.obj;
				if (notify != null) {
					Vector items = notify.items;
					if ((items != null) && (items.size() > 0)) {
						BaseActivity currentActivity = CoreControler
								.currentActivity();
						if ((currentActivity != null)
								&& (!"C_F_REC".equals(notify.items.get(0)))) {
							currentActivity.showNotifyInActivity((String) items
									.get(0));
						}
					}
				}
				break;
			case 8:
				CoreControler.currentActivity().hideNotify();
				break;

			case 9:
				if (((CoreControler.currentActivity() == null) || (CoreControler
						.currentActivity().getActivityName() == SplashActivity.className))) {
					controler.secondaryRoute = ((StringList) msg.obj);
					controler.isBackgrounded = true;
					return;
				}
				StringList error = (StringList) msg.obj;
				if (error != null) {
					Vector items = error.items;
					if ((items != null) && (items.size() > 0)) {
						BaseActivity currentActivity = CoreControler
								.currentActivity();
						if ((currentActivity != null)
								&& (!"C_F_REC".equals(error.items.get(0)))) {
							currentActivity.showErrorNotify((String) items
									.get(0));
						}
					}
				}
				break;

			case 10:
				if (((CoreControler.currentActivity() == null) || (CoreControler
						.currentActivity().getActivityName() == SplashActivity.className))) {
					controler.primaryRoute = ((StringList) msg.obj);
					controler.isForeground = true;
					return;
				}
				// The item count picks the dialog form. Items 0 and 1 are strings and item 2 is an
				// Integer. With 3 items the rest default to 0, "" and 0. With 5, the fourth
				// argument is 0 and items 3 and 4 fill the last two. With 6, all six come from the
				// items. Any other count shows nothing.
				StringList dialog = (StringList) msg.obj;
				if (dialog != null) {
					Vector items = dialog.items;
					switch (items.size()) {
					case 3:
						CoreControler.currentActivity().showPromptDialog(
								(String) items.get(0),
								(String) items.get(1),
								((Integer) items.get(2)).intValue(), 0, "", 0);

						break;
					case 5:
						CoreControler.currentActivity().showPromptDialog(
								(String) items.get(0),
								(String) items.get(1),
								((Integer) items.get(2)).intValue(), 0,
								(String) items.get(3),
								((Integer) items.get(4)).intValue());

						break;
					case 6:
						CoreControler.currentActivity()
								.showPromptDialog(
										(String) items.get(0),
										(String) items.get(1),
										((Integer) items.get(2)).intValue(),
										((Integer) items.get(3)).intValue(),
										(String) items.get(4),
										((Integer) items.get(5)).intValue());

						break;
					}

				}
				break;
			case 13:
				StringList commands = (StringList) msg.obj;
				if (commands != null) {
					// The manager is fetched once and kept on the controller.
					if (controler.notificationManager == null) {
						controler.notificationManager = ((NotificationManager) controler
								.getSystemService(Context.NOTIFICATION_SERVICE));
					}

					if (commands.items.size() == 0) {
						return;
					}

					// Item 0 picks the kind: 0 is the running-client notification and 1 a
					// new-message notification. Item 3 is the text in both. Item 1 is the activity
					// class for kind 0 or the sender for kind 1, and item 2 is the chat entry for
					// kind 1.
					switch (((Integer) commands.items.get(0)).intValue()) {
					case 0:
						Intent notificationIntent = new Intent(
								Intent.ACTION_MAIN);
						notificationIntent
								.addCategory(Intent.CATEGORY_LAUNCHER);
						notificationIntent.setClass(
								controler.getBaseContext(),
								(Class) commands.items
										.get(1));
						notificationIntent
								.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
										| Intent.FLAG_ACTIVITY_NEW_TASK);
						NetworkMonitor monitor = CoreControler.getNetworkMonitor();
						CoreControler.instance.getApplicationContext();
						Boolean available = monitor.isNetworkAvailable();
						// The offline icon is used when there is no account or its state is 0. The
						// title reads running or not running by network availability, with the
						// display name in parentheses when known.
						int format = R.drawable.msn;
						if (CoreControler.account == null
								|| CoreControler.account.getState() == 0) {
							format = R.drawable.msn_offline;
						}
						controler.notification = new Notification(
								format,
								null,
								System.currentTimeMillis());
						controler.notification
								.setLatestEventInfo(
										controler.getApplicationContext(),
										available.booleanValue() ? controler
												.getText(R.string.foregroundservice_clientrunning)
												+ (CoreControler.account != null && CoreControler.account
														.getDisplayName() != null ? "("
														+ CoreControler.account
																.getDisplayName()
														+ ")"
														: "")
												: controler
														.getText(R.string.foregroundservice_clientNotrunning)
														+ (CoreControler.account != null && CoreControler.account
																.getDisplayName() != null ? "("
																+ CoreControler.account
																		.getDisplayName()
																+ ")"
																: ""),
										(String) commands.items
												.get(3),
										PendingIntent.getActivity(
												controler.getBaseContext(), 0,
												notificationIntent, 0));
						// 0x2 is Notification.FLAG_ONGOING_EVENT, so the user cannot clear this
						// entry; it is posted under id 0.
						controler.notification.flags = (0x2 | controler.notification.flags);
						controler.notificationManager.notify(0,
								controler.notification);
						break;
					case 1:
						Buddy bddy = (Buddy) commands.items
								.get(1);
						// The name falls back to the id and is cut to six characters plus "...":
						// "abcdefghi" becomes "abcdef...".
						String username = bddy.getDisplayName();
						if (username == null || "".equals(username)) {
							username = bddy.getId();
						}
						if (username != null && !username.trim().equals("")
								&& username.length() > 6) {
							username = username.substring(0, 6) + "...";
						}
						ContactGroup contactGroup = (ContactGroup) commands.items
								.get(2);
						controler.notification = new Notification(
								R.drawable.new_messages,
								(username != null ? username
										+ ":" : "")
										+ (String) commands.items
												.get(3),
								System.currentTimeMillis());

						controler.currentContactId = bddy
								.getEmail();
						try {

							// The previous pending intent is cancelled before a new one is made.
							// If building it throws, for example when getGroupIds() is empty, the
							// fallback intent carries only the contact id.
							if (controler.pendingIntent != null) {
								controler.pendingIntent.cancel();
							}

							controler.pendingIntent = PendingIntent
									.getActivity(
											controler.getApplicationContext(),
											0,
											new Intent(
													controler
															.getApplicationContext(),
													ConversationActivity.class)
													.addFlags(
															Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
													.putExtra(
															"CURR_CONTACTGID",
															bddy.getGroupIds()[0])
													.putExtra(
															"CURR_CONTACTCID",
															controler.currentContactId)
													.putExtra("FromNot", true),
											Intent.FLAG_ACTIVITY_NEW_TASK);
						} catch (Exception e2) {
							if (bddy != null) {
								if (bddy.getEmail() != null) {
									controler.pendingIntent = PendingIntent
											.getActivity(
													controler
															.getApplicationContext(),
													0,
													new Intent(
															controler
																	.getApplicationContext(),
															ConversationActivity.class)
															.addFlags(
																	Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
															.putExtra(
																	"CURR_CONTACTCID",
																	controler.currentContactId)
															.putExtra(
																	"FromNot",
																	true),
													Intent.FLAG_ACTIVITY_NEW_TASK);
								}
							}
						}
						try {

							if (bddy != null && bddy.getEmail() != null
									&& contactGroup != null) {
								// Without a group id nothing is posted. The group id, parsed as an
								// int, is the notification id, and a different id posted last time
								// is cancelled first. A group id that does not parse throws, and
								// the catch drops the notification.
								if ((contactGroup.getGroupId() == null)) {
									return;
								}
								if (CoreControler.notificationId != -1
										&& CoreControler.notificationId != Integer
												.parseInt(contactGroup
														.getGroupId())) {
									controler.notificationManager
											.cancel(CoreControler.notificationId);
								}

								controler.notification
										.setLatestEventInfo(
												controler
														.getApplicationContext(),
												(bddy != null ? bddy
														.getDisplayName()
														: contactGroup
																.getGroupName()),
												(String) commands.items
														.get(3),
												controler.pendingIntent);
								// 0x10, 0x8, 0x4 and 0x1 are FLAG_AUTO_CANCEL,
								// FLAG_ONLY_ALERT_ONCE, FLAG_INSISTENT and FLAG_SHOW_LIGHTS.
								controler.notification.flags = (0x10 | controler.notification.flags);
								controler.notification.flags = (0x8 | controler.notification.flags);
								controler.notification.flags = (0x4 | controler.notification.flags);
								controler.notification.flags = (0x1 | controler.notification.flags);
								controler.notificationManager.notify(
										Integer.parseInt(contactGroup
												.getGroupId()),
										controler.notification);

								CoreControler.notificationId = Integer
										.parseInt(contactGroup.getGroupId());

							}

						} catch (Exception e2) {
						}
						break;
					}
				}
				break;
			case 15: {
				// Cases 15 and 14 show and hide the update view, but only on the contact list
				// screen. Case 15 needs at least one item, and the first item is the notice text.
				if (CoreControler.currentActivity() instanceof ContactListActivity) {
					StringList sl = (StringList) msg.obj;
					if (sl == null || sl.items.size() == 0)
						return;
					((ContactListActivity) CoreControler
							.currentActivity()).showUpdateView();
					((ContactListActivity) CoreControler
							.currentActivity()).showProgress();
					((ContactListActivity) CoreControler
							.currentActivity()).showNotify((String) sl.items
							.get(0));
				}
				break;
			}
			case 14: {
				if (CoreControler.currentActivity() instanceof ContactListActivity) {
					((ContactListActivity) CoreControler
							.currentActivity()).hideUpdateView();
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {

		}
	}

}
