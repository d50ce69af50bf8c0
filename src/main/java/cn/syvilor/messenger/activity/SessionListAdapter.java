/*
 * Adapter for the session list that reads rows from the list passed in. Each row is one of three
 * kinds: a PersonalContact shown as the Weibo assistant entry, a group with sort order 1 shown as
 * system messages, or any other group. Other groups are shown through the contact looked up by
 * group name, or by the raw group name when no contact matches. Rows reuse convertView through a
 * SessionViewHolder stored as the view tag. Colours follow CoreControler.nightMode, and the
 * new-message mark follows the group's isHidden flag.
 */
package cn.syvilor.messenger.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.PersonalContact;
import cn.syvilor.messenger.support.BitmapTools;
import cn.syvilor.messenger.support.DateUtil;
import cn.syvilor.messenger.support.StringUtils;

import java.util.ArrayList;

/**
 * 会话列表适配器
 */
final class SessionListAdapter extends BaseAdapter {
	/**
	 * 会话组列表
	 */
	private ArrayList sessions = null;

	/**
	 * 构造函数
	 * 
	 * @param activity SessionListActivity
	 */
	public SessionListAdapter(SessionListActivity activity, ArrayList listGroup) {
		this.activity = activity;
		// The list is held by reference, so getCount and getItem always reflect its current
		// contents.
		this.sessions = listGroup;
	}

	/**
	 * 获取数组数量
	 */
	@Override
	public final int getCount() {
		return sessions.size();
	}

	/**
	 * 获取数组
	 */
	@Override
	public final Object getItem(int position) {
		return sessions.get(position);
	}

	/**
	 * 获取列表的ID
	 */
	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	/**
	 * 设置显示会话列表每一项
	 * 
	 * @param position 项的位置
	 * @param convertView 当前项的视图
	 * @param parent 父容器
	 * @return 项的视图
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		SessionViewHolder holder = null;
		// Inflation happens only when no recycled view is supplied. The holder caches the child
		// views, so reused rows skip findViewById.
		if (convertView == null) {
			view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.session_list_item, null);
			holder = new SessionViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.ses_iv_icon);
			holder.avatar = (ImageView) view.findViewById(R.id.ses_iv_image);
			holder.blockIcon = (ImageView) view.findViewById(R.id.session_block);
			holder.nameText = (TextView) view.findViewById(R.id.ses_tv_nickname);
			holder.timeText = (TextView) view.findViewById(R.id.ses_tv_time);
			holder.summaryText = (TextView) view.findViewById(R.id.ses_tv_autograph);
			holder.newMark = (ImageView) view.findViewById(R.id.session_new);
			view.setTag(holder);
			// The new mark is hidden on every call, and a branch shows it again only when its
			// group needs it.
			holder.newMark.setVisibility(View.GONE);
		} else {
			view = convertView;
			holder = (SessionViewHolder) view.getTag();
			holder.newMark.setVisibility(View.GONE);
		}
		// Every element is cast to ContactGroup, so the list may hold only ContactGroup objects or
		// its subtypes.
		ContactGroup group = (ContactGroup) sessions.get(position);
		if (group instanceof PersonalContact) {
			// The Weibo assistant row uses a fixed logo and title and hides the avatar, block icon
			// and summary.
			holder.icon.setImageResource(R.drawable.sina_icon_logo);
			holder.avatar.setVisibility(View.GONE);
			holder.blockIcon.setVisibility(View.GONE);
			holder.nameText.setText(activity.getString(R.string.weibo_assist_title));
			holder.summaryText.setVisibility(View.GONE);
			// Night mode uses white text on 0xff3a3a3a and day mode uses black text on white; the
			// same pair repeats in every branch.
			if (CoreControler.nightMode) {
				holder.nameText.setTextColor(Color.WHITE);
				holder.timeText.setTextColor(Color.WHITE);
				holder.summaryText.setTextColor(Color.WHITE);
				view.findViewById(R.id.session_relativelayouttop).setBackgroundColor(0xff3a3a3a);
			} else {
				holder.nameText.setTextColor(Color.BLACK);
				holder.timeText.setTextColor(Color.BLACK);
				holder.summaryText.setTextColor(Color.BLACK);
				view.findViewById(R.id.session_relativelayouttop).setBackgroundColor(Color.WHITE);
			}
		} else {
			// A recycled Weibo row left these two hidden.
			holder.avatar.setVisibility(View.VISIBLE);
			holder.summaryText.setVisibility(View.VISIBLE);
			// A sort order of 1 renders the row as the system-message entry, whatever the group's
			// name.
			if (1 == group.getSortOrder()) {
				// The icon is decoded once and cached on the activity, so later rows reuse the
				// same bitmap.
				if (activity.sysMsgIcon == null) {
					activity.sysMsgIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sys_msg_icon);
				}
				holder.nameText.setText(R.string.sys_info);
				ArrayList messages = group.getMembers();
				// The last member is the newest message; an empty group skips setting the time and
				// summary.
				if (messages.size() != 0) {
					ChatLine chatMessage2 = ((ChatLine) messages.get(messages.size() - 1));
					holder.timeText.setText(DateUtil.formatTime(chatMessage2.getTimestamp()));
					holder.summaryText.setText(chatMessage2.getText());
				}
				holder.icon.setImageResource(R.drawable.linkman_top);
				// A transparent background keeps a colour left by a recycled contact row from
				// showing behind the system icon.
				holder.avatar.setBackgroundColor(Color.TRANSPARENT);
				holder.avatar.setImageBitmap(activity.sysMsgIcon);
				if (group.isHidden()) {
					holder.newMark.setVisibility(View.VISIBLE);
				} else {
					holder.newMark.setVisibility(View.GONE);
				}
				if (CoreControler.nightMode) {
					holder.nameText.setTextColor(Color.WHITE);
					holder.timeText.setTextColor(Color.WHITE);
					holder.summaryText.setTextColor(Color.WHITE);
					view.findViewById(R.id.session_relativelayouttop).setBackgroundColor(0xff3a3a3a);
				} else {
					holder.nameText.setTextColor(Color.BLACK);
					holder.timeText.setTextColor(Color.BLACK);
					holder.summaryText.setTextColor(Color.BLACK);
					view.findViewById(R.id.session_relativelayouttop).setBackgroundColor(Color.WHITE);
				}
			} else {
				// lookupContact resolves the group name to a Buddy; when it returns null, the row
				// falls back to the raw group name.
				Buddy contact = ChatController
						.lookupContact(group.getGroupName());
				// With no matching contact, the group name is shown as the title. The time and
				// summary come from the last message, if any.
				if (contact == null) {
					ArrayList messages = group.getMembers();
					// The isEmpty guard avoids reading index -1 when the group has no messages.
					ChatLine chatMessage2 = messages.isEmpty() ? null : ((ChatLine) messages.get(messages
							.size() - 1));
					holder.icon.setImageResource(R.drawable.linkman_top);
					holder.avatar.setBackgroundColor(Color.TRANSPARENT);
					holder.avatar.setImageBitmap(null);
					holder.nameText.setText(group.getGroupName());
					if (chatMessage2 != null) {
					holder.timeText.setText(DateUtil.formatTime(chatMessage2
							.getTimestamp()));
					holder.summaryText.setText(chatMessage2.getText());
					}
					if (group.isHidden()) {
						holder.newMark.setVisibility(View.VISIBLE);
					} else {
						holder.newMark.setVisibility(View.GONE);
					}
				} else {
					// The block icon is set to GONE explicitly for non-VIP contacts because a
					// recycled row may still show it.
					if (contact.isVip()) {
						holder.blockIcon.setVisibility(View.VISIBLE);
					} else {
						holder.blockIcon.setVisibility(View.GONE);
					}
					holder.icon.setImageResource(contact.getStatusIcon());
					holder.nameText.setText(contact.getDisplayName());
					// The summary is cleared first, so a contact with no messages shows no text
					// left over from a recycled row.
					holder.summaryText.setText("");
					holder.avatar.setBackgroundColor(Color.TRANSPARENT);
					Bitmap bitmap = contact.getAvatarBitmap();
					if (holder != null) {
						// A state other than 0 shows the avatar on white, state 0 shows a
						// grayscale copy on gray, and a missing bitmap clears the image.
						if (bitmap != null && contact.getState() != 0) {
							holder.avatar.setBackgroundColor(Color.WHITE);
							holder.avatar.setImageBitmap(bitmap);
						} else if (bitmap != null && contact.getState() == 0) {
							holder.avatar
									.setBackgroundColor(Color.GRAY);
							holder.avatar.setImageBitmap(BitmapTools.toGrayscale(bitmap));
						} else {
							holder.avatar
									.setBackgroundColor(Color.TRANSPARENT);
							holder.avatar.setImageBitmap(null);
						}
					}
					if (CoreControler.nightMode) {
						holder.nameText.setTextColor(Color.WHITE);
						holder.timeText.setTextColor(Color.WHITE);
						holder.summaryText.setTextColor(Color.WHITE);
						view.findViewById(R.id.session_relativelayouttop)
								.setBackgroundColor(0xff3a3a3a);
					} else {
						holder.nameText.setTextColor(Color.BLACK);
						holder.timeText.setTextColor(Color.BLACK);
						holder.summaryText.setTextColor(Color.BLACK);
						view.findViewById(R.id.session_relativelayouttop)
								.setBackgroundColor(Color.WHITE);
					}
					// The new mark, time and summary are updated only when the group has at least
					// one message.
					ArrayList messages = group.getMembers();
					if (messages.size() > 0) {
						if (group.isHidden()) {
							holder.newMark.setVisibility(View.VISIBLE);
						} else {
							holder.newMark.setVisibility(View.GONE);
						}
						ChatLine chatMessage2 = ((ChatLine) messages
								.get(messages.size() - 1));
						if (chatMessage2 != null) {
							// A null timestamp or null text leaves that field as it was.
							if (chatMessage2.getTimestamp() != null) {
								holder.timeText.setText(DateUtil
										.formatTime(chatMessage2.getTimestamp()));
							}
							if (chatMessage2.getText() != null) {
								// The text goes through toSpannable before display.
								SpannableString summary = StringUtils.toSpannable(activity, chatMessage2.getText());
								holder.summaryText.setText(summary);
							}
						}
					}
				}
			}
		}
		return view;
	}
	
	/**
	 * The owning activity supplies the layout inflater, resources and strings, and caches
	 * sysMsgIcon.
	 */
	final SessionListActivity activity;
}
