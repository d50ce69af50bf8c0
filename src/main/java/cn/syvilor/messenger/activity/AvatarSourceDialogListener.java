/*
 * Handles the choice made in the avatar source dialog. It first points cropOutputFile at
 * avatar.jpg in cache directory 0, then hands off to the picker or camera helper on
 * ContactListActivity, and closes the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

import java.io.File;

/**
 * Avatar source dialog: row 0 picks an image, row 1 takes a photo. Either way the result is
 * cropped into cropOutputFile.
 */
final class AvatarSourceDialogListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;

    AvatarSourceDialogListener(ContactListActivity listActivity) {
        activity = listActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // processAvatarFile clears cropOutputFile after each run, so every choice sets it anew.
        activity.cropOutputFile = new File(CoreControler.instance.getStorageCacheDir(0), "avatar.jpg");
        // Any row other than 0 takes the camera path.
        if (which == 0) {
            ContactListActivity.pickAvatarImage(activity);
        } else {
            ContactListActivity.takeAvatarPhoto(activity);
        }
        dialog.dismiss();
    }
}
