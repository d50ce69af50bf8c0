/*
 * Empties the password box whenever its trimmed text is made up only of CJK ideographs, reading
 * the shared static passwordEdit in onTextChanged.
 */
package cn.syvilor.messenger.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clears the password input box when it consists of chinese characters.
 */
final class PasswordChineseInputWatcher implements TextWatcher {
   final LoginActivity activity;

   PasswordChineseInputWatcher(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void afterTextChanged(Editable s) {
   }

   @Override
   public final void beforeTextChanged(CharSequence s, int start, int count,
         int after) {
   }

   @Override
   public final void onTextChanged(CharSequence s, int start, int before,
         int count) {
      final String pwdStr = LoginActivity.passwordEdit.getText().toString().trim();
      // Mixed text such as "中a" fails matches() and is kept. Clearing fires this callback again,
      // but "" fails the + quantifier, so it stops there.
      if (pwdStr.matches("^[\u4e00-\u9fa5]+")) {
         LoginActivity.passwordEdit.setText("");
      }
   }
}
