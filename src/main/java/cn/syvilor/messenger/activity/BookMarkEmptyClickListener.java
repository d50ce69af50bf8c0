/*
 * Dialog button handler whose click does nothing, so the press has no effect beyond what the
 * dialog itself does for a button.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

final class BookMarkEmptyClickListener implements DialogInterface.OnClickListener {
    final BookMarkActivity activity;

    BookMarkEmptyClickListener(BookMarkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {}
}
