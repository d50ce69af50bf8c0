/*
 * Handles a tap in the file browser. Unreadable entries go to showEmptyFolder, directories open
 * with showFolder and .exe files raise the warning dialog. Any other file up to the size cap is
 * returned to the caller with result code 1, plus path and size extras, before goBack.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.syvilor.messenger.R;

import java.io.File;

final class LocalFileItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    final LocalFileActivity activity;

    LocalFileItemClickListener(LocalFileActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        File file = new File((String) activity.pathList.get(position));
        // Only a readable entry reaches the directory, .exe and size checks.
        if (file.canRead()) {
            if (file.isDirectory()) {
                activity.showFolder((String) activity.pathList.get(position));
                return;
            }
            if (file.getAbsolutePath().endsWith(".exe")) {
                activity.warnDialog.show();
                return;
            }
        } else {
            
            activity.showEmptyFolder((String) activity.pathList.get(position));
            return;
        }

        // Size is measured in decimal megabytes: 2,000,000 bytes passes, while 2,000,001 is
        // rejected with a toast.
        if (((double) file.length() / 1000000D) > 2D) {
            Toast.makeText(activity, R.string.exceed_cap,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("path", file.getPath());
        intent.putExtra("size", file.length());
        
        // The result is set before goBack, so the caller receives the path and size in bytes.
        activity.setResult(1, intent);
        
        activity.goBack();
    }
}
