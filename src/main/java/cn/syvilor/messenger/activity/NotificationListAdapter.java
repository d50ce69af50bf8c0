/*
 * Adapter that feeds the notification list straight from the activity's notifications field. Count
 * and item lookup read that list live. Each row shows a ChatLine's text and its timestamp.
 */
package cn.syvilor.messenger.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.model.ChatLine;

/**
 * 通知列表适配器
 */ 
final class NotificationListAdapter extends BaseAdapter {
	/**
	 * 构造函数
	 */
    NotificationListAdapter(NotificationActivity activity) {
        this.activity = activity;
    }

	/**
	 * 获取通知列表总数
	 */
	@Override
	public final int getCount() {
        return activity.notifications.size();
    }

	/**
	 * 获取通知列表对象
	 */
	@Override
	public final Object getItem(int position) {
        return activity.notifications.get(position);
    }

	/**
	 * 获取通知列表对象ID
	 */
	@Override
	public final long getItemId(int position) {
	    // The position itself serves as the id, so ids shift when earlier entries are removed.
	    return position;
    }

	/**
	 * 获取通知视图
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is never reused here.
        final LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.notification, null);
        final TextView textView1 = (TextView)layout.findViewById(R.id.notification_tv_content);
        final TextView textView2 = (TextView)layout.findViewById(R.id.notification_tv_time);

        // Every element of notifications is cast to ChatLine, so the list may hold only ChatLine
        // objects.
        final ChatLine chatMessage = (ChatLine) getItem(position);
        textView1.setText(chatMessage.getText());
        // toGMTString renders the Date in GMT rather than in the device's local time zone.
        textView2.setText(chatMessage.getTimestamp().toGMTString());

        return layout;
	}
	
	/**
	 * The owning activity supplies the notification list and the layout inflater.
	 */
	final NotificationActivity activity;
}
