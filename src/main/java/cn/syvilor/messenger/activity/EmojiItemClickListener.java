/*
 * Appends the emoji code mapped to the tapped grid item to the input text, moves the cursor after
 * it and dismisses the emoji dialog.
 */
package cn.syvilor.messenger.activity;

import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.AdapterView;

final class EmojiItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final ConversationActivity activity;

    EmojiItemClickListener(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        String code = (String) activity.emojiMap.get(activity.emojiKeys[position]);
        // Text is appended at the end, not at the cursor. Rebuilding through a StringBuffer keeps
        // only the characters, so any spans already in the input are lost.
        StringBuffer text = new StringBuffer(activity.inputEditText.getText());
        text.append(code);
        activity.inputEditText.setText(text);
        Editable editable = activity.inputEditText.getText();
        // setText resets the selection, so the cursor is moved back to the end here.
        Selection.setSelection(editable, editable.length());
        activity.emojiDialog.dismiss();
    }
}
