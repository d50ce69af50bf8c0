package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;

final class DeleteConfirmListener implements
        android.content.DialogInterface.OnClickListener {
    final ConversationActivity activity;

    private final ContactGroup session;

    DeleteConfirmListener(ConversationActivity conversationActivity, ContactGroup contactgroup) {
        activity = conversationActivity;
        session = contactgroup;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // ConversationActivity.hideKeyboard runs before any session handling.
        ConversationActivity.hideKeyboard(activity);
        boolean flag = false;
        if (session != null) {
            // j is only the loop bound. When the session name is in contactMap, the first pass
            // does the work and breaks; otherwise the loop spins contactCount times without
            // effect.
            for (int j = 0; j < CoreControler.chatCount;) {
                if (CoreControler.contactMap.get(session.getGroupName()) == null) {
                    j++;
                    continue;
                }
                CoreControler.instance.postCommand(10,
                        new Object[]{session});
                int k = session.getMembers().size();
                int l = session.getCount();
                // Only with more than getCount members, the first getCount are removed; command 13
                // follows the removal.
                if (k > l) {
                    int i1 = 0;
                    do {
                        if (i1 >= l) {
                            CoreControler.instance.postCommand(13,
                                    new Object[]{session});
                            break;
                        }
                        session.getMembers().remove(0);
                        i1++;
                    } while (true);
                }
                // contactCount drops by one, only when the session was found in contactMap.
                CoreControler.chatCount--;
                flag = true;
                break;
            }

            // A session missing from contactMap still gets command 13.
            if (!flag) {
                CoreControler.instance.postCommand(13,
                        new Object[]{session});
            }
            // In both cases the map entry is removed and sessions are refreshed; a null session
            // only refreshes.
            CoreControler.contactMap.remove(session.getGroupName());
            CoreControler.refreshSessions();
            ConversationActivity.closeChat(activity);
        } else {
            CoreControler.refreshSessions();
            ConversationActivity.closeChat(activity);
        }
    }
}
