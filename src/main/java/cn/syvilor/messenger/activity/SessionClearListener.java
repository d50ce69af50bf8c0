/*
 * Removes the session stored under key '0' from contactMap after confirmation. If the main
 * activity exists, it is sent message 1. The sessions are then saved and the list refreshed.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

/**
 * 会话列表视图清除监听
 */ 
final class SessionClearListener implements DialogInterface.OnClickListener {
	/**
	 * 构造函数
	 */
	SessionClearListener(SessionListActivity activity) {
		this.activity = activity;
	}

	/**
	 * 键值响应
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // Only the '0' entry is removed; every other session stays in the map.
        CoreControler.contactMap.remove("0");
        // The null check lets this run when the main screen has not been created.
        if (CoreControler.mainActivity != null) {
            ((MainActivity) CoreControler.mainActivity).handler.sendEmptyMessage(1);
        }

        // 写入数据库
        CoreControler.saveSessions();
        // 刷新列表
        activity.onRestoreState((Object) null);
	}
	
	final SessionListActivity activity;
}
