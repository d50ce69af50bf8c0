/*
 * List adapter that renders a ValueList as chat bubbles. Every count and lookup re-reads
 * source.getValues, so the rows follow whatever the ValueList holds once notifyDataSetChanged is
 * called. Each row picks the self or other layout by the entry's value, applies night-mode colors,
 * and shows the entry's label.
 */
package cn.syvilor.messenger.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.RangeValue;
import cn.syvilor.messenger.model.ValueList;

import java.util.ArrayList;

final class WeiboItemAdapter extends BaseAdapter {
    final WeiboAssistActivity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference; items only caches the list fetched by the latest call.
     */
    private ValueList source;
    private ArrayList items;
    /**
     * itemLayout, bubbleLayout and textView are scratch fields overwritten by each getView call.
     */
    private RelativeLayout itemLayout;
    private RelativeLayout bubbleLayout;
    private TextView textView;

    public WeiboItemAdapter(WeiboAssistActivity weiboAssistActivity, ValueList valueList) {
        super();
        activity = weiboAssistActivity;
        inflater = (LayoutInflater) weiboAssistActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        source = valueList;
    }

    /**
     * A position outside 0 to getCount() - 1 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    private RangeValue getMessageAt(int position) {
        items = source.getValues();
        return (RangeValue) items.get(position);
    }

    @Override
    public final int getCount() {
        items = source.getValues();
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getMessageAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        RangeValue rangeValue = getMessageAt(position);
        // Entries stored with RangeValue.minValue, as WeiboReleaseClickListener stores a sent
        // post, use the self layout; any other value uses the other layout.
        if (rangeValue.getValue() == RangeValue.minValue) {
            itemLayout = (RelativeLayout) inflater.inflate(R.layout.weibo_item_self, null);
            textView = (TextView) itemLayout.findViewById(R.id.weibo_chat_self_text);
            // Night mode swaps in the dark bubble and white text.
            if (CoreControler.nightMode) {
                bubbleLayout = (RelativeLayout) itemLayout.findViewById(R.id.weibo_chat_self);
                bubbleLayout.setBackgroundResource(R.drawable.chat_right_night);
                textView.setTextColor(Color.WHITE);
            }
        } else {
            itemLayout = (RelativeLayout) inflater.inflate(R.layout.weibo_item_other, null);
            textView = (TextView) itemLayout.findViewById(R.id.weibo_chat_other_text);
            if (CoreControler.nightMode) {
                bubbleLayout = (RelativeLayout) itemLayout.findViewById(R.id.weibo_chat_other);
                bubbleLayout.setBackgroundResource(R.drawable.chat_left_night);
                textView.setTextColor(Color.WHITE);
            }
        }
        // The label is the bubble text; the value only chose the side.
        textView.setText(rangeValue.getLabel());
        return itemLayout;
    }
}
