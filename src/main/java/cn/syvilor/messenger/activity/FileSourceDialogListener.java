/*
 * Acts on the file-source dialog. Item 0 opens LocalFileActivity for a result, item 1 starts photo
 * capture, and both then call ConversationActivity.markTransferPending.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class FileSourceDialogListener implements android.content.DialogInterface.OnClickListener {
    final ConversationActivity activity;

    FileSourceDialogListener(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Item 0 picks a local file, item 1 takes a photo.
        switch (which) {
            case 0: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The flag extra is read by LocalFileActivity.
                bundle.putBoolean("flag", true);
                intent.putExtras(bundle);
                intent.setClass(activity, cn.syvilor.messenger.activity.LocalFileActivity.class);
                // The chosen file comes back through the activity's onActivityResult with request
                // code 61.
                activity.startActivityForResult(intent, 61);
                ConversationActivity.markTransferPending();
                break;
            }
            case 1:
                activity.takePhoto();
                ConversationActivity.markTransferPending();
                break;
            // Any other index does nothing and marks no transfer.
            default:
                break;
        }
    }
}
