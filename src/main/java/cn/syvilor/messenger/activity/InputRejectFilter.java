package cn.syvilor.messenger.activity;

import android.text.InputFilter;
import android.text.Spanned;

final class InputRejectFilter implements InputFilter {
    final ConversationActivity activity;

    InputRejectFilter(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final CharSequence filter(CharSequence charsequence, int i, int j, Spanned spanned, int k, int l) {
        CharSequence result = "";
        // Any insertion is replaced with "". A deletion, where the source is empty, returns the
        // dest text it would remove, which keeps it; keyboard edits are therefore undone.
        if (charsequence.length() <= 0) {
            result = spanned.subSequence(k, l);
        }
        return result;
    }
}
