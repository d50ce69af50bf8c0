package cn.syvilor.messenger.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
   final LoginActivity activity;
   PasswordEditorActionListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onEditorAction(TextView v, int actionId,
         KeyEvent event) {
      // when the view's ime option is "NEXT", move the focus
      // to the password edit text box
      int actionCode = v.getImeOptions();
      // Checks the view's configured IME option, not actionId, so any editor action on a
      // NEXT-configured view moves focus.
      if (actionCode == EditorInfo.IME_ACTION_NEXT) {
         LoginActivity.passwordEdit.setFocusableInTouchMode(true);
         LoginActivity.passwordEdit.requestFocus();
      }

      // Always true, so the action is consumed even when focus does not move.
      return true;
   }
}
