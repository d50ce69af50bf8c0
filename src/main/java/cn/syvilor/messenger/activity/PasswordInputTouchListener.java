/*
 * Moves focus to the password box on touch and returns false, so the event is not consumed and the
 * view's own touch handling still runs.
 */
package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;

final class PasswordInputTouchListener implements View.OnTouchListener {
   
   final LoginActivity activity;
   PasswordInputTouchListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onTouch(View v, MotionEvent event) {
      LoginActivity.passwordEdit.setFocusableInTouchMode(true);
      LoginActivity.passwordEdit.requestFocus();
      return false;
   }
}
