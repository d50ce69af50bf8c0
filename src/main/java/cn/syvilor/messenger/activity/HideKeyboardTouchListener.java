/*
 * Hides the soft keyboard on any touch of its view while an input method is active. It returns
 * false, so the touch still reaches the view's own handling.
 */
package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardTouchListener implements android.view.View.OnTouchListener {
    final ConversationActivity activity;

    HideKeyboardTouchListener(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        InputMethodManager inputmethodmanager = (InputMethodManager) activity
                .getSystemService("input_method");
        if (inputmethodmanager.isActive()) {
            inputmethodmanager.hideSoftInputFromWindow(
                    activity.inputEditText.getWindowToken(), 2);
        }
        return false;
    }
}
