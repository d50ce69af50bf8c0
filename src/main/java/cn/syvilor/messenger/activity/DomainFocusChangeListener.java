/*
 * When the domain button loses focus, rebuilds the user name from the account box and the button's
 * domain, and refreshes the account icon for it.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

final class DomainFocusChangeListener implements View.OnFocusChangeListener {
   
   final LoginActivity activity;
   DomainFocusChangeListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onFocusChange(final View view, final boolean hasFocus) {
      if (!hasFocus) {
         String domainStr = LoginActivity.domainButton.getText().toString();
         String username;
         // Only a listed domain is appended. Box "amy@x" with a listed button domain "@D" gives
         // "amy@D"; with any other domain it gives just "amy".
         if (domainStr.toLowerCase().equals("@hotmail.com")||
               domainStr.toLowerCase().equals("@syvilor.cn")||
               domainStr.toLowerCase().equals("@msn.com")||
               domainStr.toLowerCase().equals("@live.cn")||
               domainStr.toLowerCase().equals("@live.com")){
            username = LoginActivity.accountEdit.getText().toString().split("@")[0].trim() + domainStr;
         }else{
            username = LoginActivity.accountEdit.getText().toString().split("@")[0];
         }

         activity.showAccountIcon(username);
      }

   }
}
