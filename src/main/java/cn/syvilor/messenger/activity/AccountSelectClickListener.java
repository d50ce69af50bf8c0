/*
 * Handles a tap on one row of the account drop-down. After clearing the login options, it finds
 * the stored UserAccount whose email equals the row's name. It then fills the account box, domain
 * button and option checkboxes from that account, shows its stored avatar, toggles the soft
 * keyboard and closes the drop-down. Apart from the visibility box, checkboxes are only set to
 * checked here, never unchecked.
 */
package cn.syvilor.messenger.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.support.StringUtils;

final class AccountSelectClickListener implements View.OnClickListener {

   final AccountListAdapter adapter;
   private final String name;

   @Override
   public final void onClick(View v) {
      adapter.activity.clearLoginOptions();
      UserAccount choosedAccount = null;
      // Linear search in which the first account with an exactly equal email wins.
      int size = adapter.activity.accounts.size();
      for (int i = 0; i < size; i++) {
         if (adapter.activity.accounts.get(i).getEmail().equals(name)) {
            choosedAccount = adapter.activity.accounts.get(i);
            break;
         }
      }

      // for the live id, and msn id, the email address will separate to
      // name@domain
      if (StringUtils.isEmail(name)) {
         // For a listed domain, the box gets only the local part and the domain goes to the
         // button, so "amy@D" gives the box "amy " and the button "@D". Other addresses go into
         // the box whole. A name that is not an email leaves the box unchanged.
         final String domainStrA = name.split("@")[1];
         if (domainStrA.equals("hotmail.com")
               || domainStrA.equals("msn.com") || domainStrA.equals("syvilor.cn")
               || domainStrA.equals("live.com")
               || domainStrA.equals("live.cn")) {
            final String nameStr = name.split("@")[0];
            LoginActivity.domainButton = (Button) adapter.activity.findViewById(R.id.show_domain);
            LoginActivity.domainButton.setText("@" + domainStrA);
            
            adapter.activity.accountAutoComplete.setText(nameStr + " ");
         } else {
            adapter.activity.accountAutoComplete.setText(name + " ");
         }
      }

      // The password is filled only when the account remembers it; auto-login below ticks remember
      // without filling the password.
      if (choosedAccount.isRememberPassword()) {
         LoginActivity.passwordEdit.setText(choosedAccount.getPassword());
         adapter.activity.rememberCheck.setChecked(true);
      }

      if (choosedAccount.getLoginType() == 0) {
         adapter.activity.visibleCheck.setChecked(true);
      } else {
         adapter.activity.visibleCheck.setChecked(false);
      }

      if (choosedAccount.isOnlineLogin()) {
         adapter.activity.onlineCheck.setChecked(true);
      }

      if (choosedAccount.isAutoLogin()) {
         adapter.activity.autoLoginCheck.setChecked(true);
         adapter.activity.rememberCheck.setChecked(true);
      }

      // The avatar is looked up by the full row name; when none is stored, the icon view keeps
      // whatever it showed before.
      byte[] avaterByte = CoreControler.chatDatabase.loadSelfHeadIcon(name);
      if (avaterByte != null) {
         choosedAccount.setAvatar(avaterByte);
         adapter.activity.iconView.setVisibility(View.VISIBLE);
         Bitmap bitmap = BitmapFactory.decodeByteArray(avaterByte, 0,
               avaterByte.length);
         adapter.activity.iconView.setImageBitmap(bitmap);
      }
      InputMethodManager imm = (InputMethodManager) adapter.activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
      // toggleSoftInput flips the keyboard's visibility rather than forcing it shown.
      imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 2);
      adapter.activity.accountAutoComplete.dismissDropDown();
   }

   AccountSelectClickListener(final AccountListAdapter adapter, final String name) {
      this.adapter = adapter;
      this.name = name;
   }
}
