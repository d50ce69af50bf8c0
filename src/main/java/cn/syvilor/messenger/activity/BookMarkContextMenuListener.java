/*
 * Builds the long-press menu for a bookmark row: it records the row's position in the activity's
 * selectedIndex, sets an inflated title view as the header, and offers delete and edit.
 */
package cn.syvilor.messenger.activity;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;

final class BookMarkContextMenuListener implements View.OnCreateContextMenuListener {
    final BookMarkActivity activity;

    BookMarkContextMenuListener(BookMarkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view,
            ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The cast holds only when the menu belongs to an AdapterView; position is the row's index
        // in its adapter.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        activity.selectedIndex = adapterContextMenuInfo.position;
        contextMenu.clear();
        LinearLayout linearLayout =
                (LinearLayout) activity.getLayoutInflater().inflate(R.layout.title, null);
        TextView textView = (TextView) linearLayout.findViewById(R.id.title);
        textView.setText(R.string.web_mark_operation);
        ImageView imageView = (ImageView) linearLayout.findViewById(R.id.title_icon);
        imageView.setImageResource(R.drawable.pop_icon_choose);
        contextMenu.setHeaderView(linearLayout);
        // Item ids 1 for delete and 2 for edit are what a selection handler must match; both share
        // group 0 and order 0, so they show in insertion order.
        contextMenu.add(0, 1, 0, R.string.delete_bookmark);
        contextMenu.add(0, 2, 0, R.string.edit_bookmark);
    }
}
