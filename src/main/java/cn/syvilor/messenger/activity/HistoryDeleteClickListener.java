/*
 * Confirm handler for deleting a contact's chat history. It clears the history first. If that
 * contact's chat group is hidden, it unhides the group, sends message 1 to the main screen's
 * handler and cancels the chat's notification. The dialog is dismissed last in every case.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;

final class HistoryDeleteClickListener implements android.content.DialogInterface.OnClickListener {

    final HistoryActivity activity;

    HistoryDeleteClickListener(HistoryActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.clearHistory(activity.contactId);

        // The chat group is looked up by the contact's email.
        ContactGroup cg = CoreControler.chatController.getOrCreateChat(activity.contact.getEmail());
        if (cg != null && cg.isHidden())
        {
            cg.setHidden(false);
            
            // The main screen is told to refresh only when one is registered with the controller.
            if(CoreControler.mainActivity != null)
            {
                ((MainActivity) CoreControler.mainActivity).handler.sendEmptyMessage(1);
            }
            
            // A chat's notification is posted under its group id.
            CoreControler.instance.notificationManager.cancel(Integer.parseInt(cg.getGroupId()));
        }
        
        dialog.dismiss();
    }
}
