/*
 * Routes touches on the ad views to ContactListActivity.openAdvertisement. It runs on every touch
 * event the view delivers, such as down, move and up, not once per completed tap.
 */
package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Opens the advertisement on a touch of the pinned ad or the list footer ad. Returning false lets
 * the view still handle the event.
 */
final class ContactListAdTouchListener implements View.OnTouchListener {
    final ContactListActivity activity;

    ContactListAdTouchListener(ContactListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ContactListActivity.openAdvertisement(activity);
        return false;
    }
}
