/*
 * Shows the soft keyboard for the input field, first hiding the toolbar on any screen that is not
 * low density.
 */
package cn.syvilor.messenger.activity;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.syvilor.messenger.R;

final class ShowKeyboardClickListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    ShowKeyboardClickListener(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        // Metrics are read on each click, so a display change is picked up.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(
                displaymetrics);
        // Only DENSITY_LOW screens keep the toolbar visible alongside the keyboard, and View.GONE
        // frees its layout space.
        if (displaymetrics.densityDpi != DisplayMetrics.DENSITY_LOW) {
            activity.findViewById(R.id.cons_toolsbar).setVisibility(View.GONE);
        }
        ((InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                activity.inputEditText, 0);
    }
}
