/*
 * Normalises the account box against the domain button when it loses focus, then refreshes the
 * account icon. An address in a listed domain is split into a box name and a button domain. Any
 * other address is used whole, and the button is then reset to defaultDomain. A bare name gets the
 * button's domain appended. On any focus change it also empties the password once if
 * CoreControler.clearPassword is set, then resets that flag.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.control.CoreControler;

final class AccountFocusChangeListener implements View.OnFocusChangeListener {
   final LoginActivity activity;
   AccountFocusChangeListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      if (!hasFocus) {
         String email = LoginActivity.accountEdit.getText().toString();

         boolean keepDomain = true;
         if (email.indexOf("@") >= 0) {
            String[] temp = email.split("@");
            if (temp.length > 1
                  && (temp[1].toLowerCase().equals("hotmail.com")
                  || temp[1].toLowerCase().equals("msn.com")
                  || temp[1].toLowerCase().equals("syvilor.cn")
                  || temp[1].toLowerCase().equals("live.com")
                  || temp[1].toLowerCase().equals("live.cn"))) {
               LoginActivity.accountEdit.setText(email.split("@")[0]);
               LoginActivity.domainButton.setText("@" + temp[1].toLowerCase());
            } else {
               email = email.trim();
               keepDomain = false;
            }
         } else {
            email = email.trim() + LoginActivity.domainButton.getText().toString();
         }

         activity.showAccountIcon(email);

         if (!keepDomain) {
            LoginActivity.domainButton.setText(activity.defaultDomain);
         }
      }
      if (CoreControler.clearPassword) {
         LoginActivity.passwordEdit.setText(null);
         CoreControler.clearPassword = false;
      }

   }
}
