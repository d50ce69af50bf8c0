/*
 * Validates and commits the bookmark edit dialog. A click returns silently when neither field
 * changed, shows a toast and stops when the title or URL is empty, then scans the bookmarks stored
 * in preferences for another entry with the same title, warning on a clash and otherwise passing
 * the new values to the activity.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

final class BookMarkSaveClickListener implements DialogInterface.OnClickListener {
    final BookMarkActivity activity;
    private final EditText titleInput;
    private final String originalTitle;
    private final EditText urlInput;
    private final String originalUrl;

    BookMarkSaveClickListener(BookMarkActivity activity, EditText titleInput, String originalTitle,
            EditText urlInput, String originalUrl) {
        this.activity = activity;
        this.titleInput = titleInput;
        this.originalTitle = originalTitle;
        this.urlInput = urlInput;
        this.originalUrl = originalUrl;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Unchanged input is not an error: nothing is saved and no toast appears.
        if (titleInput.getText().toString().equals(originalTitle)
                && urlInput.getText().toString().equals(originalUrl)) {
            return;
        }
        // Only an exactly empty title is refused; a title of spaces passes this check.
        if (titleInput.getText().toString().equals("")) {
            Toast toast = Toast.makeText(CoreControler.instance.getApplicationContext(),
                    R.string.mark_title_null, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (urlInput.getText().toString().equals("")) {
            Toast toast1 = Toast.makeText(CoreControler.instance.getApplicationContext(),
                    R.string.mark_url_null, Toast.LENGTH_SHORT);
            toast1.show();
            return;
        }
        // Reset before the scan, because the check after the loop reads edited to tell whether a
        // clash was found.
        activity.edited = false;
        // The preference mark is read as the number of stored entries, keyed title1 to titleN;
        // with mark 3 the loop reads title1, title2 and title3.
        int j = CoreControler.appPreferences.getPreferences().getInt("mark", 0);
        for (int k = 0; k < j; k++) {
            String s = CoreControler.appPreferences.getPreferences().getString("title" + (k + 1), "");
            // Only the same title counts: a stored "News Daily" is no duplicate of a typed "News".
            if (s.equals(titleInput.getText().toString())
                    && !String.valueOf(k + 1).equals(BookMarkActivity.editId)) {
                // The entry whose number equals editId is the one being edited, so keeping its own
                // title is no clash: with editId "2", a match on title2 is skipped.
                activity.setEdited();
                break;
            }
        }

        if (activity.edited) {
            Toast toast2 = Toast.makeText(CoreControler.instance.getApplicationContext(),
                    R.string.mark_exist, Toast.LENGTH_LONG);
            toast2.show();
            return;
        }
        // Values reach onBookmarkSaved through static fields, so they must be set before the call.
        BookMarkActivity.titleTag = titleInput.getText().toString();
        BookMarkActivity.urlTag = urlInput.getText().toString();
        activity.onBookmarkSaved();
    }
}
