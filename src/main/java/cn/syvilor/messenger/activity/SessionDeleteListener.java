/*
 * Deletes one session after confirmation. It scans the first chatCount entries of sessions for a
 * matching group name. On a match it runs command 10; if the members exceed getCount, it trims
 * them and runs command 13; it then decrements chatCount. An unmatched session gets command 13
 * directly. Finally the group is removed from contactMap, the list is refreshed, onSessionRemoved
 * is called and the sessions are saved.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;

import java.util.ArrayList;

/**
 * 会话列表删除监听
 */
final class SessionDeleteListener implements DialogInterface.OnClickListener {
	/**
	 * 构造函数
	 */
	SessionDeleteListener(SessionListActivity activity, ContactGroup session, ArrayList sessions) {
		this.activity = activity;
		this.session = session;
		this.sessions = sessions;
	}

	/**
	 * 键值响应
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A null session makes the click do nothing at all.
		if (session != null) {
			boolean found = false;
			for (int i = 0; i < CoreControler.chatCount; i++) {
				// Matching is by group name, so a different object with the same name counts as
				// found.
				if (session.getGroupName().equals(((ContactGroup) sessions.get(i)).getGroupName())) {
					// 更新数据
					CoreControler.instance.runCommand(10, new Object[] { session });
					// 如果当前联系人会话数大于设定值
					if (session.getMembers().size() > session.getCount()) {
						// This drops the first getCount members; for example, 7 members with a
						// count of 4 keeps the last 3.
						for (int k = session.getCount() - 1; k >= 0; k--) {
							session.getMembers().remove(k);
						}
						CoreControler.instance.runCommand(13, new Object[] { session });
					}
					// 已保存会话数减一
					CoreControler.chatCount--;
					found = true;
					// Stopping at the first match keeps the chatCount decrement to one.
					break;
				}
			}
			if (!found) {
				CoreControler.instance.runCommand(13, new Object[] { session });
			}
			// 从会话位置表删除联系人
			if (CoreControler.contactMap.get(session.getGroupName()) != null) {
				// The map is keyed by group name, so the same name both finds and removes the
				// entry.
				CoreControler.contactMap.remove(session.getGroupName());
			}
			activity.onRestoreState((Object) null);
			SessionListActivity.onSessionRemoved();
			// 写入数据库
			CoreControler.saveSessions();
		}
	}
	
	
	final SessionListActivity activity;
	private final ContactGroup session;
	private final ArrayList sessions;
}
