/*
 * Opens the file behind a file message at a fixed list position. Levels 62 and 42 use the message
 * text as the full path. Levels 72 and 52 join the text to a directory from CoreControler. Any
 * other level does nothing.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;

import java.io.File;

final class OpenFileClickListener implements android.view.View.OnClickListener {
    final ConversationActivity activity;

    /**
     * Fixed when the listener is built, so if messages shifts, the click acts on whichever line
     * then holds this index.
     */
    private final int position;

    OpenFileClickListener(ConversationActivity conversationActivity, int position) {
        activity = conversationActivity;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (((ChatLine) activity.messages.get(position)).getLevel() == 62 || ((ChatLine) activity.messages.get(position)).getLevel() == 42) {
            System.out.println("devon log ====== open sended file");
            ConversationActivity.openFile(activity, new File(((ChatLine) activity.messages.get(position)).getText()));
        } else if (((ChatLine) activity.messages.get(position)).getLevel() == 72 || ((ChatLine) activity.messages.get(position)).getLevel() == 52) {
            String path;
            // With a non-null storage state the name is joined under getDirectory(2); otherwise it
            // goes under the root. Example: text "a.jpg" with directory /sd/x gives /sd/x/a.jpg,
            // or "/a.jpg" in the other branch.
            if (Environment.getExternalStorageState() != null)
                path = new StringBuilder(String.valueOf(CoreControler.instance.getDirectory(2).getAbsolutePath())).append("/").append(((ChatLine) activity.messages.get(position)).getText()).toString();
            else
                path = (new StringBuilder("/")).append(((ChatLine) activity.messages.get(position)).getText()).toString();
            System.out.println((new StringBuilder("devon log ======")).append(path).toString());
            // The path is not checked for existence before it is handed to openFile.
            File file = new File(path);
            ConversationActivity.openFile(activity, file);
        }
    }
}
