/*
 * Handles a choice from a WebInfoActivity list dialog: item 0 opens BookmarkDialog filled with the
 * current page's title and original URL, item 1 starts BookMarkActivity, and any other index does
 * nothing.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.Intent;

import cn.syvilor.messenger.support.BookmarkDialog;

final class WebInfoDialogClickListener implements DialogInterface.OnClickListener {
    final WebInfoActivity activity;

    WebInfoDialogClickListener(WebInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                String title = activity.webView.getTitle();
                // getOriginalUrl gives the URL first requested for the page, before any redirect.
                String url = activity.webView.getOriginalUrl();
                BookmarkDialog bookmarkDialog = new BookmarkDialog(activity);
                bookmarkDialog.show(activity, title, url);
                break;

            case 1:
                Intent intent = new Intent(activity, BookMarkActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
}
