/*
 * Row tap handler over the list of bookmark maps it was built with; the tapped position selects
 * the map whose URL is used.
 */
package cn.syvilor.messenger.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.syvilor.messenger.control.CoreControler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opening a bookmark puts its URL into the static WebInfoActivity.pendingUrl before the activity is
 * opened.
 */
final class BookMarkItemClickListener implements AdapterView.OnItemClickListener {
    final BookMarkActivity activity;
    private final ArrayList bookmarks;

    BookMarkItemClickListener(BookMarkActivity activity, ArrayList bookmarks) {
        this.activity = activity;
        this.bookmarks = bookmarks;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Each entry must be a HashMap with a BOOKMARK_URL key; a missing key yields null, and
        // calling toString on it throws NullPointerException.
        WebInfoActivity.pendingUrl =
                ((HashMap) bookmarks.get(position)).get("BOOKMARK_URL").toString();
        CoreControler.openActivity(activity);
    }
}
