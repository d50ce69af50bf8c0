package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

final class ReenableLoginOnCancelListener implements DialogInterface.OnCancelListener {
   final LoginActivity activity;

   /**
    * Callback for cancelling the dialog.
    * <p>
    * This will re-enable the login button
    */
   ReenableLoginOnCancelListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Flags the login dialog as cancelled, then re-enables the login button so the user can try
      // again.
      CoreControler.loginDialogCancelled = true;
      activity.loginButton.setEnabled(true);
   }
}
