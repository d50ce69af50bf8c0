/*
 * Builds chat rows from the conversation activity's shared messages list, hiding the first
 * pageOffset entries while pageFlag is set. getView maps each row to a ChatLine, records its
 * full-list index in messageIndexMap and picks a layout by the line's level: twenty listed levels
 * get the right-hand own bubble, and every other level gets the left-hand peer bubble. A switch on
 * the level then passes the bubble and the full-list index to the activity's fill methods. The
 * avatar, picture and time label are filled last, from the account for own rows and from the peer
 * for others.
 */
package cn.syvilor.messenger.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.support.BitmapTools;
import cn.syvilor.messenger.support.DateUtil;

/**
 * Holds no message data of its own: count, items and views all read activity.messages and the
 * paging fields, so rows reflect those fields as they are at bind time.
 */
final class ConversationMessageAdapter extends BaseAdapter {

    final ConversationActivity activity;

    /**
     * Obtained once from the activity's layout inflater service and used for every row.
     */
    private LayoutInflater inflater;

    /**
     * Row and bubble of the latest getView call. Both are overwritten on each call, so they mean
     * something only within that call.
     */
    private LinearLayout bubbleLayout;

    private LinearLayout itemLayout;

    public ConversationMessageAdapter(ConversationActivity activity) {
        super();
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    @Override
    public final int getCount() {
        // With pageFlag set, the first pageOffset messages are hidden. For example, 50 messages
        // and an offset of 20 give 30 rows.
        return activity.pageFlag ? activity.messages.size() - activity.pageOffset
                : activity.messages.size();
    }

    @Override
    public final Object getItem(int i) {
        // Row i maps to message i + pageOffset while paging, so with offset 20, row 0 returns
        // message 20.
        return activity.messages.get(activity.pageFlag ? i + activity.pageOffset : i);
    }

    @Override
    public final long getItemId(int i) {
        // The id is the row position, not the index in the full list.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        // From here on, i is the index into the full messages list, not the row number.
        if (activity.pageFlag)
            i += activity.pageOffset;
        
        ChatLine message = (ChatLine) activity.messages.get(i);
        // Keyed by the ChatLine itself, and recorded again each time the row is bound.
        activity.messageIndexMap.put(message, Integer.valueOf(i));
        
        int level = message.getLevel();
        // A fresh holder is made per call and never stored as a tag. It only groups the views
        // while this row is filled.
        ConversationItemHolder conversationItemHolder = new ConversationItemHolder();
        // levels of messages from the local user, shown in the right-hand bubble
        if (level == 0
                || level == 22
                || level == 21
                || level == 23
                || level == 25
                || level == 2
                || level == 24
                || level == 61
                || level == 62
                || level == 63
                || level == 6
                || level == 44
                || level == 64
                || level == 41
                || level == 42
                || level == 43
                || level == 4
                || level == 26
                || level == 45
                || level == 65) {
            
            // A new own-message row is inflated on every call. The view passed in for reuse is not
            // read.
            itemLayout = (LinearLayout) inflater.inflate(R.layout.conversation_item_myself, null);
            bubbleLayout = (LinearLayout) itemLayout
                    .findViewById(R.id.parentlinear);
            // The background follows the night-mode flag at bind time, so a row changes look only
            // when it is bound again.
            if (CoreControler.nightMode)
                bubbleLayout.setBackgroundResource(R.drawable.chat_right_night);
            else
                bubbleLayout.setBackgroundResource(R.drawable.chat_right);
            // Padding is in pixels: 8 on the left and 15 on the right. The peer branch mirrors
            // this with 20 and 8.
            bubbleLayout.setPadding(8, 0, 15, 5);
            // Every level in the condition above has a case here. The 4x levels and 4 pass status
            // icon 0, and the 6x levels and 6 pass 2. Emoticon levels map 23 to 0, 24 to 1, 25 to
            // 3 and 26 to 2, not in order.
            switch (level) {
                case 0:
                    // The fill methods get the full-list index i, not the row, so they read the
                    // same ChatLine that was fetched above.
                    activity.fillSelfTextMessage(bubbleLayout, i);
                    break;

                case 2:
                    activity.fillFileMessage(bubbleLayout, i, 0);
                    break;

                case 4:
                    activity.fillStatusIcon(bubbleLayout, i, 0);
                    activity.fillTransferState(bubbleLayout, i, 0);
                    break;
                case 6:
                    activity.fillStatusIcon(bubbleLayout, i, 2);
                    activity.fillTransferState(bubbleLayout, i, 0);
                    break;
                case 21:
                    activity.fillFileMessage(bubbleLayout, i, 2);
                    break;
                case 22:
                    activity.fillVoiceMessage(bubbleLayout, i);
                    break;
                case 23:
                    activity.fillEmoticonMessage(bubbleLayout, 0);
                    break;
                case 24:
                    activity.fillEmoticonMessage(bubbleLayout, 1);
                    break;
                case 25:
                    activity.fillEmoticonMessage(bubbleLayout, 3);
                    break;
                case 26:
                    activity.fillEmoticonMessage(bubbleLayout, 2);
                    break;
                case 41:
                    activity.fillSelfFileMessage(bubbleLayout, i);
                    activity.fillTransferState(bubbleLayout, i, 2);
                    break;
                case 42:
                    activity.fillStatusIcon(bubbleLayout, i, 0);
                    activity.fillActionMessage(bubbleLayout, i, true);
                    break;

                case 43:
                    activity.fillStatusIcon(bubbleLayout, i, 0);
                    activity.addActionButtons(bubbleLayout, 0);
                    break;
                case 44:
                    activity.fillStatusIcon(bubbleLayout, i, 0);
                    activity.addActionButtons(bubbleLayout, 3);
                    break;

                case 45:
                    activity.fillStatusIcon(bubbleLayout, i, 0);
                    activity.addActionButtons(bubbleLayout, 2);
                    break;

                case 61:
                    activity.fillStatusIcon(bubbleLayout, i, 2);
                    activity.fillTransferState(bubbleLayout, i, 2);
                    break;
                case 62:
                    activity.fillStatusIcon(bubbleLayout, i, 2);
                    activity.fillActionMessage(bubbleLayout, i, true);
                    break;
                case 63:
                    activity.fillStatusIcon(bubbleLayout, i, 2);
                    activity.addActionButtons(bubbleLayout, 0);
                    break;
                case 64:
                    activity.fillStatusIcon(bubbleLayout, i, 2);
                    activity.addActionButtons(bubbleLayout, 3);
                    break;

                case 65:
                    activity.fillStatusIcon(bubbleLayout, i, 2);
                    activity.addActionButtons(bubbleLayout, 2);
                    break;
            }
            // The avatar always gets the account's resource image. The picture gets a bitmap only
            // when the account has one.
            conversationItemHolder.picture = (ImageView) itemLayout.findViewById(R.id.item_head_image);
            conversationItemHolder.timeText = (TextView) itemLayout.findViewById(R.id.item_time);
            conversationItemHolder.avatar = (ImageView) itemLayout.findViewById(R.id.item_head);
            conversationItemHolder.avatar.setImageResource(CoreControler.account.getHeadRes());
            Bitmap bitmap = CoreControler.account.getHeadBitmap();
            int headType = CoreControler.account.getHeadType();
            // Head type 0 shows the bitmap rounded, and any other type shows it as is. A null
            // bitmap leaves the picture as inflated.
            if (bitmap != null && headType != 0)
                conversationItemHolder.picture.setImageBitmap(bitmap);
            else if (bitmap != null && headType == 0)
                conversationItemHolder.picture.setImageBitmap(BitmapTools.toRoundBitmap(bitmap));
            // Own rows always use the short time format, whatever the read flag says.
            conversationItemHolder.timeText.setText(DateUtil.formatShortTime(
                    message.getTimestamp()));
            if (CoreControler.nightMode)
                conversationItemHolder.timeText.setTextColor(-1);
            return itemLayout;
        } else {
            // Every level outside the list above lands here, including levels with no case below.
            // Those rows get only the background, picture and time.
            itemLayout = (LinearLayout) inflater.inflate(R.layout.conversation_item_others, null);
            bubbleLayout = (LinearLayout) itemLayout.findViewById(R.id.parentlinear_2);
                    if (CoreControler.nightMode)
                        bubbleLayout.setBackgroundResource(R.drawable.chat_left_night);
                    else
                        bubbleLayout.setBackgroundResource(R.drawable.chat_left);
            // Mirror of the own-bubble padding: 20 pixels on the left and 8 on the right.
            bubbleLayout.setPadding(20, 0, 8, 5);
            // Peer levels use status icon 1 for the 5x levels and 5, and status icon 3 for the 7x
            // levels and 7. Emoticons map 33 to 0, 34 to 3, 35 to 1 and 36 to 2, an order
            // different from the own levels. Action-button style 1 appears only here, and style 3
            // only for own rows.
            switch (level) {
                case 1:
                    activity.fillTextMessage(bubbleLayout, i);
                    break;

                case 3:
                    activity.fillFileMessage(bubbleLayout, i, 1);
                    break;

                case 5:
                    // Levels 5 and 7 clear the pending transfer each time such a row is bound, so
                    // any refresh that rebinds the row clears it again.
                    ConversationActivity.clearPendingTransfer();
                    activity.fillStatusIcon(bubbleLayout, i, 1);
                    activity.fillTransferState(bubbleLayout, i, 1);
                    break;
                case 7:
                    ConversationActivity.clearPendingTransfer();
                    activity.fillStatusIcon(bubbleLayout, i, 3);
                    activity.fillTransferState(bubbleLayout, i, 1);
                    break;
                case 31:
                    activity.fillFileMessage(bubbleLayout, i, 2);
                    break;
                case 32:
                    activity.fillVoiceMessage(bubbleLayout, i);
                    break;
                case 33:
                    activity.fillEmoticonMessage(bubbleLayout, 0);
                    break;

                case 34:
                    activity.fillEmoticonMessage(bubbleLayout, 3);
                    break;

                case 35:
                    activity.fillEmoticonMessage(bubbleLayout, 1);
                    break;

                case 36:
                    activity.fillEmoticonMessage(bubbleLayout, 2);
                    break;
                case 51:
                    activity.fillStatusIcon(bubbleLayout, i, 1);
                    activity.fillTransferState(bubbleLayout, i, 3);
                    break;

                case 52:
                    activity.fillStatusIcon(bubbleLayout, i, 1);
                    activity.fillActionMessage(bubbleLayout, i, false);
                    break;

                case 53:
                    activity.fillStatusIcon(bubbleLayout, i, 1);
                    activity.addActionButtons(bubbleLayout, 0);

                    break;
                case 54:
                    activity.fillStatusIcon(bubbleLayout, i, 1);
                    activity.addActionButtons(bubbleLayout, 1);

                    // Level 54 also drops the controller's current file transfer and the pending
                    // transfer on every bind of this row.
                    CoreControler.currentFileTransfer = null;
                    activity.clearPendingTransfer();
                    break;
                case 55:
                    activity.fillStatusIcon(bubbleLayout, i, 1);
                    activity.addActionButtons(bubbleLayout, 2);
                    break;
                case 71:
                    activity.fillStatusIcon(bubbleLayout, i, 3);
                    activity.fillTransferState(bubbleLayout, i, 3);
                    break;

                case 72:
                    activity.fillStatusIcon(bubbleLayout, i, 3);
                    activity.fillActionMessage(bubbleLayout, i, false);
                    break;
                case 73:
                    activity.fillStatusIcon(bubbleLayout, i, 3);
                    activity.addActionButtons(bubbleLayout, 0);
                    break;

                case 74:
                    activity.fillStatusIcon(bubbleLayout, i, 3);
                    activity.addActionButtons(bubbleLayout, 1);
                    break;

                case 75:
                    activity.fillStatusIcon(bubbleLayout, i, 3);
                    activity.addActionButtons(bubbleLayout, 2);

                    break;
            }

            conversationItemHolder.picture = (ImageView) itemLayout.findViewById(R.id.item_head_2_image);
            conversationItemHolder.avatar = (ImageView) itemLayout.findViewById(R.id.item_head_2);
            conversationItemHolder.timeText = (TextView) itemLayout.findViewById(R.id.item_time_2);
            // The avatar resource is set first. The picture below is then set or cleared from the
            // peer's head bytes.
            conversationItemHolder.avatar.setImageResource(activity.peer.getHeadRes());
            byte[] headBytes = activity.peer.getHeadBytes();
            int headType = activity.peer.getHeadType();
            // The peer's head is decoded again on every bind and kept in activity.peerBitmap, so
            // that field holds the bitmap from the latest bound peer row. As with own rows, type 0
            // is shown rounded.
            if (headBytes != null && headType != 0) {
                
                activity.peerBitmap = BitmapFactory.decodeByteArray(headBytes, 0, headBytes.length);
                conversationItemHolder.picture.setImageBitmap(activity.peerBitmap);
            } else if (headBytes != null && headType == 0) {
               
                activity.peerBitmap = BitmapFactory.decodeByteArray(headBytes, 0, headBytes.length);
                conversationItemHolder.picture.setImageBitmap(BitmapTools
                        .toRoundBitmap(activity.peerBitmap));
            } else if (headBytes == null) {
               
                // With no head bytes, the picture is made transparent and emptied.
                conversationItemHolder.picture.setBackgroundColor(0);
                conversationItemHolder.picture.setImageBitmap(null);
            }
            // The read flag picks the format: short for unread and full for read.
            if (!message.isRead())
                conversationItemHolder.timeText.setText(DateUtil.formatShortTime(
                        message.getTimestamp()));
            else
                conversationItemHolder.timeText.setText(DateUtil.formatFullTime(
                        message.getTimestamp()));
            if (CoreControler.nightMode)
                conversationItemHolder.timeText.setTextColor(-1);
            return itemLayout;
        }
    }

}
