/*
 * Handles confirmation of closing a conversation. It hides the keyboard, posts commands about the
 * session to CoreControler, removes the session from contactMap, refreshes the session list and
 * closes the chat screen.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;

final class DeleteConfirmListener implements
        android.content.DialogInterface.OnClickListener {
    final ConversationActivity activity;

    private final ContactGroup session;

    DeleteConfirmListener(ConversationActivity activity, ContactGroup session) {
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // ConversationActivity.hideKeyboard runs before any session handling.
        ConversationActivity.hideKeyboard(activity);
        boolean found = false;
        if (session != null) {
            // The contactMap check does not depend on j. Either the first pass finds the session
            // and acts, or every pass skips and found stays false.
            for (int j = 0; j < CoreControler.chatCount;) {
                if (CoreControler.contactMap.get(session.getGroupName()) == null) {
                    j++;
                    continue;
                }
                CoreControler.instance.postCommand(10,
                        new Object[]{session});
                int memberCount = session.getMembers().size();
                int count = session.getCount();
                // Only with more than getCount members, the first getCount are removed; command 13
                // follows the removal.
                if (memberCount > count) {
                    // Example: 5 members and count 3 remove the first three, leaving two, then
                    // post 13. When count is at or above the member count, nothing is removed and
                    // 13 is not posted here.
                    int removed = 0;
                    do {
                        if (removed >= count) {
                            CoreControler.instance.postCommand(13,
                                    new Object[]{session});
                            break;
                        }
                        session.getMembers().remove(0);
                        removed++;
                    } while (true);
                }
                // One active chat fewer, counted only for a session found in contactMap.
                CoreControler.chatCount--;
                found = true;
                break;
            }

            // A session missing from contactMap gets command 13 alone, without command 10.
            if (!found) {
                CoreControler.instance.postCommand(13,
                        new Object[]{session});
            }
            CoreControler.contactMap.remove(session.getGroupName());
            CoreControler.refreshSessions();
            ConversationActivity.closeChat(activity);
        } else {
            // A null session only refreshes the sessions and closes the chat.
            CoreControler.refreshSessions();
            ConversationActivity.closeChat(activity);
        }
    }
}
