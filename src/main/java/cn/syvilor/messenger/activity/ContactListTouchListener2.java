package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Clears search focus on any touch. Returning false lets the view still handle the event.
 */
final class ContactListTouchListener2 implements View.OnTouchListener {
    final ContactListActivity activity;

    ContactListTouchListener2(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        ContactListActivity.clearSearchFocus(activity);
        return false;
    }
}
