/*
 * Plain holder for the avatar, time label and picture views of one conversation row.
 */
package cn.syvilor.messenger.activity;

import android.widget.ImageView;
import android.widget.TextView;

final class ConversationItemHolder {

    protected ImageView avatar;

    protected TextView timeText;

    protected ImageView picture;
}
