/*
 * Handles a choice in the domain-picker dialog. It writes the chosen entry of activity.domains
 * onto the domain button, rebuilds the user name from the account box, refreshes the account icon
 * and then cancels the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import cn.syvilor.messenger.R;

final class DomainSelectClickListener implements DialogInterface.OnClickListener {
   final LoginActivity activity;

   DomainSelectClickListener(final LoginActivity activity) {
      this.activity = activity;
   }

   /**
    * Set the domain value when each item on the dialog options have been
    * clicked.
    */
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      
      LoginActivity.domainButton.setText(activity.domains[which]);
      // Puts the down-arrow drawable on the button's right side and no drawables on the other
      // sides.
      LoginActivity.domainButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0);

      CharSequence domain = LoginActivity.domainButton.getText();
      String domainStr = domain.toString();
      String email = LoginActivity.accountEdit.getText().toString();
      String username;
      if (domainStr.toLowerCase().equals("@hotmail.com")|| 
            domainStr.toLowerCase().equals("@syvilor.cn")|| 
            domainStr.toLowerCase().equals("@msn.com")||
            domainStr.toLowerCase().equals("@live.cn")||
            domainStr.toLowerCase().equals("@live.com")){
         email = email.split("@")[0];
         
         username = email.trim() +domainStr;
      }else{

         // set the focus to the email edit text box
         Toast.makeText(activity, R.string.domain_other_toast, Toast.LENGTH_LONG).show();
         // For an unlisted domain, a toast is shown and the box is focused for further typing; the
         // icon lookup then uses only the box's local part.
         LoginActivity.accountEdit.setFocusableInTouchMode(true);
         LoginActivity.accountEdit.requestFocus();
         email = LoginActivity.accountEdit.getText().toString().split("@")[0];
         username = email;
      }
      
      activity.showAccountIcon(username);
      
      dialog.cancel();
   }
}
