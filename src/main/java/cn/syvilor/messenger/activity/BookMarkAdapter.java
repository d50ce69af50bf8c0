/*
 * SimpleAdapter that binds each map in the list to the bookmark_ele row layout, copying the value
 * under each key in from into the view whose id sits at the same index in to.
 */
package cn.syvilor.messenger.activity;

import android.content.Context;
import android.widget.SimpleAdapter;

import cn.syvilor.messenger.R;

import java.util.List;

final class BookMarkAdapter extends SimpleAdapter {
    final BookMarkActivity activity;

    public BookMarkAdapter(BookMarkActivity activity, Context context,
            List list, String[] from, int to[]) {
        super(context, list, R.layout.bookmark_ele, from, to);
        this.activity = activity;
    }
}
