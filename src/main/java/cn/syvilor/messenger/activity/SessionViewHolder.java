/*
 * Holder for a session row's child views, stored as the row's tag so a recycled row skips
 * findViewById.
 */
package cn.syvilor.messenger.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 持有会话对象视图的Holder
 */
final class SessionViewHolder {

	protected ImageView icon;

	protected ImageView avatar;

	protected ImageView blockIcon;

	protected TextView nameText;

	protected TextView timeText;

	protected TextView summaryText;

	protected ImageView newMark;

}
