/*
 * Adapter for a contact's chat history, where each entry is a HashMap of strings keyed time,
 * email, message and type. Rows reuse recycled views through a HistoryPageHolder kept in the
 * view's tag. Each row shows the text with emoji parsed, then styles the speaker. Entries with no
 * email become a bare text line. Types 42 and 62 are labelled as the user, and types 52 and 72 as
 * the peer. Other entries are matched by address against the user's own email or the contact's
 * email, user id or alias.
 */
package cn.syvilor.messenger.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.support.StringUtils;

import java.util.HashMap;
import java.util.List;

final class HistoryPageAdapter extends BaseAdapter {

    final HistoryActivity activity;

    /**
     * The history entries, each a HashMap read by the string keys above. The list passed in is
     * kept as given.
     */
    private List messages;

    /**
     * The user's own address. An entry whose email equals it is labelled with the "me" string.
     */
    private String ownEmail;

    public HistoryPageAdapter(HistoryActivity activity, List messages, String ownEmail) {
        super();
        this.activity = activity;
        this.messages = messages;
        this.ownEmail = ownEmail;
    }

    @Override
    public final int getCount() {
        return messages.size();
    }

    @Override
    public final Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup) {
        String time;
        String email;
        String text;
        HistoryPageHolder historyPageHolder;
        
        // The first bind inflates the row and stores its holder as the tag. Later binds of a
        // recycled view reuse that holder instead of looking the views up again.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.page_item, null);
            historyPageHolder = new HistoryPageHolder();
            historyPageHolder.nameView = (TextView) view.findViewById(R.id.page_name);
            historyPageHolder.contentView = (TextView) view.findViewById(R.id.page_content);
            historyPageHolder.colonView = (TextView) view.findViewById(R.id.page_colon);
            historyPageHolder.dateView = (TextView) view.findViewById(R.id.page_date);
            view.setTag(historyPageHolder);
        } else {
            historyPageHolder = (HistoryPageHolder) view.getTag();
        }

        HashMap hashmap = (HashMap) messages.get(i);

        time = (String) hashmap.get("time");
        email = (String) hashmap.get("email");
        text = (String) hashmap.get("message");
        // type stays -1 when "type" is absent. A non-numeric type throws NumberFormatException.
        int type = -1;
        if (hashmap.get("type") != null)
            type = Integer.parseInt((String) hashmap.get("type"));
        
        // The text goes through the emoji parser before display, so emoji markup in the message
        // appears as images or symbols.
        historyPageHolder.contentView
                .setText(StringUtils.parseEmoji(activity, text));

        historyPageHolder.dateView.setText(time);
        historyPageHolder.nameView.setText(email);
        // An entry with no email is shown as bare content at size 15 sp, with the name, colon and
        // date hidden.
        if (email == null) {
            historyPageHolder.nameView.setVisibility(View.GONE);
            historyPageHolder.colonView.setVisibility(View.GONE);
            historyPageHolder.dateView.setVisibility(View.GONE);
            historyPageHolder.contentView.setTextSize(15F);
            return view;
        }
        
        // these entry types decide the speaker by type instead of by address
        if (type == 72
                || type == 62
                || type == 52
                || type == 42) {
            switch (type) {
            case 42:
            case 62:
                historyPageHolder.nameView.setVisibility(View.VISIBLE);
                historyPageHolder.colonView.setVisibility(View.VISIBLE);
                historyPageHolder.dateView.setVisibility(View.VISIBLE);
                if (CoreControler.nightMode){
                    historyPageHolder.nameView.setTextColor(-1);
                    historyPageHolder.colonView.setTextColor(-1);
                    historyPageHolder.contentView.setTextColor(-1);
                }
                else{
                    historyPageHolder.nameView.setTextColor(activity.getResources().getColor(R.color.msn_black));
                    historyPageHolder.colonView.setTextColor(activity.getResources().getColor(R.color.msn_black));
                    historyPageHolder.contentView.setTextColor(activity.getResources().getColor(R.color.msn_black));
                }
                
                // Own lines show the "me" string instead of the stored address.
                historyPageHolder.nameView.setText(R.string.me);
                break;

            case 52:
            case 72:
                historyPageHolder.nameView.setVisibility(View.VISIBLE);
                historyPageHolder.colonView.setVisibility(View.VISIBLE);
                historyPageHolder.dateView.setVisibility(View.VISIBLE);
                // Peer lines keep their stored address as the name, drawn in the activity's light
                // blue.
                historyPageHolder.nameView.setTextColor(activity.lightBlueColor);
                historyPageHolder.colonView.setTextColor(activity.lightBlueColor);
                historyPageHolder.contentView.setTextColor(activity.lightBlueColor);
                historyPageHolder.nameView.setText(email);
                break;

            default:
                break;
            }
            
        } else if (email.equals(ownEmail)) {
            historyPageHolder.nameView.setVisibility(View.VISIBLE);
            historyPageHolder.colonView.setVisibility(View.VISIBLE);
            historyPageHolder.dateView.setVisibility(View.VISIBLE);
            if (CoreControler.nightMode){
                historyPageHolder.nameView.setTextColor(-1);
                historyPageHolder.colonView.setTextColor(-1);
                historyPageHolder.contentView.setTextColor(-1);
            }
            else
            {
                historyPageHolder.nameView.setTextColor(activity.getResources().getColor(R.color.msn_black));
                historyPageHolder.colonView.setTextColor(activity.getResources().getColor(R.color.msn_black));
                historyPageHolder.contentView.setTextColor(activity.getResources().getColor(R.color.msn_black));
            }
            historyPageHolder.nameView.setText(R.string.me);
        } else if (email.equals(activity.contact.getEmail())
                || email.equals(activity.contact.getUserId())
                || email.equals(activity.contact.getAlias())) {
            historyPageHolder.nameView.setVisibility(View.VISIBLE);
            historyPageHolder.colonView.setVisibility(View.VISIBLE);
            historyPageHolder.dateView.setVisibility(View.VISIBLE);
            historyPageHolder.nameView.setTextColor(activity.lightBlueColor);
            historyPageHolder.colonView.setTextColor(activity.lightBlueColor);
            historyPageHolder.contentView.setTextColor(activity.lightBlueColor);
            historyPageHolder.nameView.setText(email);
        }
        return view;
    }
}
