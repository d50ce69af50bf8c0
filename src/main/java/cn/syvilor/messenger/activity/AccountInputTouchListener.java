/*
 * Moves focus to the account box on touch and returns false, so the event is not consumed and the
 * view's own touch handling still runs.
 */
package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;

final class AccountInputTouchListener implements View.OnTouchListener {

   final LoginActivity activity;
   AccountInputTouchListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      LoginActivity.accountEdit.setFocusableInTouchMode(true);
      LoginActivity.accountEdit.requestFocus();
      return false;
   }
}
