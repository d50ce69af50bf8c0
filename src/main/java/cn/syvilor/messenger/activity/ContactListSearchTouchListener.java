/*
 * Moves focus into the contact list's search box when it is touched. Focus in touch mode is
 * enabled first because requestFocus does not move focus in touch mode to a view that is not
 * focusable in touch mode.
 */
package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;

final class ContactListSearchTouchListener implements View.OnTouchListener {
	final ContactListActivity activity;

    ContactListSearchTouchListener(ContactListActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning false leaves the touch unconsumed, so the view still handles it after focus moves
     * to the search box.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        activity.searchEditText.setFocusableInTouchMode(true);
        activity.searchEditText.requestFocus();
        return false;
    }
}
