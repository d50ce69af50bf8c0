/*
 * Shows or hides the conversation toolbar on the handler's thread. For what 1, arg1 0 makes it
 * visible and any other arg1 hides it. Every other message code is ignored.
 */
package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.syvilor.messenger.R;

final class ToolbarHandler extends Handler {
    final ConversationActivity activity;

    ToolbarHandler(ConversationActivity conversationActivity) {
        activity = conversationActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (message.arg1 == 0) {
                    activity.findViewById(R.id.cons_toolsbar).setVisibility(View.VISIBLE);
                } else {
                    // View.GONE also removes the toolbar's space from the layout, unlike
                    // INVISIBLE.
                    activity.findViewById(R.id.cons_toolsbar).setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
}
