/*
 * Checks the typed text, and on success stores a labelled copy in the shared value list and in the
 * account's statuses, refreshes the adapter, sends the raw text with the picture path, and
 * dismisses the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.RangeValue;

/**
 * Send button of the post dialog. The picture at the given path, if any, goes out with the typed text.
 */
final class WeiboReleaseClickListener implements DialogInterface.OnClickListener {
    final WeiboAssistActivity activity;
    private final EditText input;
    private final String picture;

    WeiboReleaseClickListener(WeiboAssistActivity activity, EditText input, String picture) {
        this.activity = activity;
        this.input = input;
        this.picture = picture;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = input.getText().toString();
        // The limit counts UTF-16 chars of the raw text, so a character outside the basic plane
        // uses two of the 140; the length check comes first, so 141 spaces get the length toast,
        // not the blank one.
        if (text.length() > 140) {
            Toast.makeText(activity, activity.getString(R.string.weibo_release_restrict), Toast.LENGTH_SHORT).show();
        } else if (text.trim().equals("")) {
            Toast.makeText(activity, activity.getString(R.string.weibo_release_null_restrict), Toast.LENGTH_SHORT).show();
        } else {
            // Both stored copies carry the weibo_release_photo string, a colon and two spaces
            // before the text; only sendWeibo gets the text without that prefix.
            StringBuilder stringBuilder = new StringBuilder(String.valueOf(activity.getString(R.string.weibo_release_photo)));
            stringBuilder.append(":  ").append(text);
            CoreControler.instance.valueList.addValue(stringBuilder.toString(), RangeValue.minValue);
            StringBuilder stringBuilder1 = new StringBuilder(String.valueOf(activity.getString(R.string.weibo_release_photo)));
            stringBuilder1.append(":  ").append(text);
            CoreControler.account.addStatus(stringBuilder1.toString());
            activity.adapter.notifyDataSetChanged();
            WeiboAssistActivity.sendWeibo(activity, text, picture);
            dialog.dismiss();
        }
    }
}
