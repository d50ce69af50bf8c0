/*
 * Blocks edits to the field. Any inserted text is replaced by nothing, and a deletion (empty
 * source) returns the span being replaced, so it stays; for example, backspace over "ab" keeps
 * "ab".
 */
package cn.syvilor.messenger.activity;

import android.text.InputFilter;
import android.text.Spanned;

final class InputRejectFilter implements InputFilter {
    final ConversationActivity activity;

    InputRejectFilter(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = "";
        if (source.length() <= 0) {
            result = dest.subSequence(dstart, dend);
        }
        return result;
    }
}
