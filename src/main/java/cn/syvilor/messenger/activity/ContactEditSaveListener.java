/*
 * Applies the profile dialog's edits to the own UserAccount. The nickname is trimmed and falls
 * back to the value captured when the dialog opened, and both fields are compared with those
 * captured values. Only when one differs does it update the account, post event 44 with no
 * arguments and pass a "U_SELF" vector to onRestoreState, so that the list redraws the own entry.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.UserAccount;

import java.util.Vector;

/**
 * Saves the nickname and signature typed in the profile dialog. Only a change is stored, sent to
 * the server (event 44, RSPS) and shown.
 */
final class ContactEditSaveListener implements DialogInterface.OnClickListener {
    final ContactListActivity activity;
    private final EditText nicknameEdit;
    private final UserAccount self;
    private final EditText profileEdit;
    private final String oldNickname;
    private final String oldProfile;

    ContactEditSaveListener(ContactListActivity listActivity, EditText nicknameEdit, UserAccount self,
            EditText profileEdit, String oldNickname, String oldProfile) {
        activity = listActivity;
        this.nicknameEdit = nicknameEdit;
        this.self = self;
        this.profileEdit = profileEdit;
        this.oldNickname = oldNickname;
        this.oldProfile = oldProfile;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String nickname = nicknameEdit.getText().toString().trim();
        // The signature is not trimmed, so added spaces alone count as a change.
        String profile = profileEdit.getText().toString();
        // An empty nickname keeps the old one.
        if (nickname.length() == 0) {
            nickname = oldNickname;
        }
        // A null old signature compares as "": old null with new "" is no change, while old null
        // with new "hi" saves. With a null oldNickname and a blank field, nickname stays null and
        // only the signature test can trigger a save.
        if (nickname != null && !nickname.equals(oldNickname)
                || !profile.equals(oldProfile == null ? "" : oldProfile)) {
            self.setDisplayName(nickname);
            self.setStatusText(profile);
            CoreControler.instance.postEvent(44, new Object[0]);
            Vector<String> vector = new Vector<>();
            vector.add("U_SELF");
            activity.onRestoreState(vector);
        }
        dialog.dismiss();
    }
}
