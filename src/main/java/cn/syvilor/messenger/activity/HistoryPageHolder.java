/*
 * Plain holder for the name, content, colon and date views of one history row.
 */
package cn.syvilor.messenger.activity;

import android.widget.TextView;

final class HistoryPageHolder {

    protected TextView nameView;

    protected TextView contentView;

    protected TextView colonView;

    protected TextView dateView;
}
