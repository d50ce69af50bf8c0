/*
 * Opens ContactInfoActivity for the contact bound to a row's info icon. It passes the contact's
 * email and first group as extras and marks the list activity finishing before starting it.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.view.View;

import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.support.DebugLog;

final class ContactInfoClickListener implements android.view.View.OnClickListener {
    final ContactListAdapter adapter;

    private final Buddy contact;

    ContactInfoClickListener(ContactListAdapter adapter, Buddy contact) {
        this.adapter = adapter;
        this.contact = contact;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(adapter.activity, ContactInfoActivity.class);
        intent.putExtra("CURR_CONTACTCID", contact.getEmail());
        // An empty or null group array throws here. The error is only logged, and the activity
        // still starts without the group extra.
        try {
            intent.putExtra("CURR_CONTACTGID", contact.getGroups()[0]);
        } catch (Exception exception) {
            DebugLog.logException(exception);
        }
        adapter.activity.markFinishing();
        adapter.activity.startActivity(intent);
    }
}
