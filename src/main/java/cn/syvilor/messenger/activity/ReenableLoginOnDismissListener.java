/*
 * On dialog cancel, marks the login dialog as cancelled in CoreControler and enables the login
 * button again so another attempt can be made.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

final class ReenableLoginOnDismissListener implements DialogInterface.OnCancelListener {
   final LoginActivity activity;

   ReenableLoginOnDismissListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      CoreControler.loginDialogCancelled = true;
      activity.loginButton.setEnabled(true);
   }
}
