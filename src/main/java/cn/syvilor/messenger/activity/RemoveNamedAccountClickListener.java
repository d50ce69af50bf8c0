/*
 * Confirms removal of one saved account. The email comes from the row name given at construction
 * or, when that name is null, from the account box and domain button. The account is deleted from
 * the chat database and the in-memory list, and the drop-down adapter is rebuilt if the list
 * changed. The form is then reset, the dialog dismissed and loadAccounts called last.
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
final class RemoveNamedAccountClickListener implements DialogInterface.OnClickListener {
   
   final LoginActivity activity;
   private final String name;
   
   RemoveNamedAccountClickListener(final LoginActivity activity, final String name) {
      this.activity = activity;
      this.name = name;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      
      String email;

      if (name == null) {
         String domain = LoginActivity.domainButton
               .getText().toString().trim();
         email = activity.accountAutoComplete.getText().toString().trim();

         // The domain is lowercased before the comparison with defaultDomain; on a match, the box
         // text is used without a suffix.
         if (!domain.toLowerCase().equals(activity.defaultDomain)) {
            email = email + domain;
         }
      }
      else {
         email = name;
      }

      CoreControler.chatDatabase.deleteAccount(email);
      
      boolean isExist = false;
      for (int i = 0; i < activity.accounts.size(); i++) {
         if (activity.accounts.get(i).getEmail().equals(email)) {
            // i-- keeps the index on the element that shifted down, so duplicates in a row are all
            // removed.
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
      // Called after dismiss, so it runs once the form has already been reset.
      activity.loadAccounts();
   }

}
