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
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Item 0 bookmarks the current page by title and original URL, and item 1 opens the
        // bookmark list. Any other index does nothing.
        switch (i) {
            case 0:
                String s1 = activity.webView.getTitle();
                String s2 = activity.webView.getOriginalUrl();
                BookmarkDialog bookmarkDialog = new BookmarkDialog(activity);
                bookmarkDialog.show(activity, s1, s2);
                break;

            case 1:
                Intent intent = new Intent(activity, BookMarkActivity.class);
                activity.startActivity(intent);
                break;
        }
    }
}
