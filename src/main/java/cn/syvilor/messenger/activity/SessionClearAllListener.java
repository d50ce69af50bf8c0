/*
 * Clears every session after confirmation. The first chatCount group entries get command 10; when
 * a group holds more members than getCount, its first getCount members are removed before command
 * 13 runs, otherwise that entry is skipped. Later group entries get command 13 directly, and
 * PersonalContact entries are skipped. Afterwards the avatar bitmap is recycled and contactMap is
 * emptied, keeping the '30000' entry when sinaWeiboEnabled is set. Sessions are saved, chatCount
 * is reset, and the main activity and the list are refreshed.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.os.Message;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.PersonalContact;

import java.util.ArrayList;

/**
 * 会话列表清除全部监听 
 */
final class SessionClearAllListener implements DialogInterface.OnClickListener {
	
	/**
	 * 构造函数
	 */
	SessionClearAllListener(SessionListActivity activity, ArrayList sessions) {
        this.activity = activity;
		this.sessions = sessions;
	}

	/**
	 * 键值处理
	 */ 
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // The loop bound is contactMap's size while sessions is indexed, so sessions must hold at
        // least that many entries.
        for (int i = 0; i < CoreControler.contactMap.size(); i++) {
				if (sessions.get(i) instanceof PersonalContact) {
				} else {
					if (i < CoreControler.chatCount) {
						CoreControler.instance.runCommand(10, new Object[] { sessions.get(i) });
						// If members.size() does not exceed getCount(), continue skips the rest,
						// including command 13, for that entry.
						if (((ContactGroup) sessions.get(i)).getMembers().size() <= ((ContactGroup) sessions
						        .get(i)).getCount()) {
							continue;
						}
						// Removing from index getCount()-1 down to 0 drops the first getCount
						// members; for example, 8 members with a count of 5 leaves the last 3.
						for (int k = ((ContactGroup) sessions.get(i)).getCount() - 1; k >= 0; k--) {
							((ContactGroup) sessions.get(i)).getMembers().remove(k);
						}
					}
					CoreControler.instance.runCommand(13, new Object[] { sessions.get(i) });
				}
			}
			if (CoreControler.avatarBitmap != null) {
				CoreControler.avatarBitmap.recycle();
			}
			// The '30000' entry is read before clear() and put back afterwards, so it survives
			// when sinaWeiboEnabled is true.
			ContactGroup contactGroup = null;
			if (CoreControler.sinaWeiboEnabled) {
				contactGroup = (ContactGroup) CoreControler.contactMap.get("30000");
			}
			CoreControler.contactMap.clear();
			if (CoreControler.sinaWeiboEnabled) {
				CoreControler.contactMap.put("30000", contactGroup);
			}

			CoreControler.saveSessions();
			// chatCount is reset after saving because the map no longer holds any counted
			// sessions.
			CoreControler.chatCount = 0;
			// 通知主界面
			if (CoreControler.mainActivity != null) {
				MainActivity activity = (MainActivity) CoreControler.mainActivity;
				Message msg = new Message();
				msg.what = 1;
				activity.handler.sendMessage(msg);
			}
			// onRestoreState(null) refreshes this activity's list, as in the other session
			// listeners.
			activity.onRestoreState((Object) null);
    }
    
    final SessionListActivity activity;
    private final ArrayList sessions;
		
}
