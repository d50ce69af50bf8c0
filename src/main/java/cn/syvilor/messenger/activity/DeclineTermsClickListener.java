/*
 * Handles the decline button of the terms-of-use dialog by calling CoreControler.quit(), leaving
 * the acceptance flag unset.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

final class DeclineTermsClickListener implements DialogInterface.OnClickListener {
   final LoginActivity activity;

   DeclineTermsClickListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      CoreControler.quit();
   }
}
