/*
 * Holds the child-row views that ContactListAdapter.getChildView looks up once and stores as the
 * row's tag for reuse.
 */
package cn.syvilor.messenger.activity;

import android.widget.ImageView;
import android.widget.TextView;

final class ChildViewHolder {
    ImageView avatarIcon;

    ImageView blockIcon;

    ImageView friendInfoIcon;

    ImageView imageIcon;

    TextView nameView;

    TextView signatureView;

    final ContactListAdapter adapter;

    ChildViewHolder(ContactListAdapter listAdapter) {
        adapter = listAdapter;
    }
}
