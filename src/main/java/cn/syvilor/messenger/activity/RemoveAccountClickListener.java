/*
 * Confirms removal of the account currently in the account box. It rebuilds the email from the box
 * and the domain button and deletes it from the chat database and the activity's in-memory list.
 * If anything was removed, it rebuilds the drop-down adapter. It then resets the domain, box and
 * login options and dismisses the dialog.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

/**
 * User input actions.
 * <p>
 * This event handles removing the specified account. 
 * 
 */
final class RemoveAccountClickListener implements DialogInterface.OnClickListener {
   
   final LoginActivity activity;

   RemoveAccountClickListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      String domain = LoginActivity.domainButton
            .getText().toString().trim();
      String email = activity.accountAutoComplete.getText().toString().trim()
            ;
      if (!domain.equals(activity.defaultDomain)) {
         email = email + domain;
      }
      CoreControler.chatDatabase.deleteAccount(email);
      
      
      
      boolean isExist = false;
      for (int i = 0; i < activity.accounts.size(); i++) { 
         if (activity.accounts.get(i).getEmail().equals(email)) {
            // Decrementing i re-checks the element that shifted into slot i, so consecutive
            // duplicates are all removed.
            activity.accounts.remove(i--);
            isExist = true;
         }
      }

      // refresh the drop down option list
      if (isExist) {
         // convert the account list to string array
         String[] items = new String[activity.accounts.size()];
         for (int i = 0; i < activity.accounts.size(); i++) {
            if (activity.accounts.get(i).getEmail() != email) {
               items[i] = activity.accounts.get(i).getEmail();
            }
         }
         ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(
               activity, R.layout.login_text_item, R.id.login_names, items);
         activity.accountAutoComplete.setAdapter(accountAdapter);
         
      }

      // set the default domain value

      LoginActivity.domainButton

            .setText(R.string.domain_hot);

      // set the empty email string

      activity.accountAutoComplete.setText(null);
      
      activity.clearLoginOptions();
      dialog.dismiss();
   }

}
