package cn.syvilor.messenger.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.support.StringUtils;

final class AccountItemClickListener implements AdapterView.OnItemClickListener {
   final LoginActivity activity;
   AccountItemClickListener(final LoginActivity activity) {
      this.activity = activity;
   }

   /**
    * Set the account value, and check options when each item of the account
    * drop down options have been clicked.
    */
   @Override
   public final void onItemClick(AdapterView adapter, View view, int id, long arg3) {
      activity.clearLoginOptions();
      String email = (String) adapter.getItemAtPosition(id);
      UserAccount choosedAccount = null;
      // Finds the stored account whose email equals the chosen item. choosedAccount is used below
      // without a null check, so the item must come from activity.accounts.
      for (int k = 0, len = activity.accounts.size(); k < len; k++) {
         if (activity.accounts.get(k).getEmail().equals(email)) {
            choosedAccount = activity.accounts.get(k);
            break;
         }
      }
      
      String userName = choosedAccount.getEmail();
      // Only built-in domains are split, and the match is case-sensitive. For example, "bob@d"
      // puts "bob " in the box and "@d" on the button. Other addresses leave the box unchanged.
      if (StringUtils.isEmail(userName)) {

         final String domainStr = userName.split("@")[1];
         if (domainStr.equals("hotmail.com")|| domainStr.equals("msn.com") || domainStr.equals("syvilor.cn")
               || domainStr.equals("live.com")|| domainStr.equals("live.cn")) {
            String nameStr = userName.split("@")[0];
            // The static button is looked up again from this activity's layout before it is set.
            LoginActivity.domainButton = (Button) activity.findViewById(R.id.show_domain);
            LoginActivity.domainButton.setText("@" + domainStr);
            
            
            
            activity.domainSet = true;
            LoginActivity.accountEdit.setText(nameStr + " ");
            
         }
      }

      // if the email setting are "remember password", set the password
      // value and check the checkbox
      if (choosedAccount.isRememberPassword()) {
         LoginActivity.passwordEdit.setText(choosedAccount.getPassword());
         activity.rememberCheck.setChecked(true);
      } else {
         LoginActivity.passwordEdit.setText("");
         activity.rememberCheck.setChecked(false);
      }

      // if the email setting are "DEFAULT login type",
      // check the "DEFAULT login type" checkbox
      if (choosedAccount.getLoginType() == 0) {
         activity.visibleCheck.setChecked(true);
      } else {
         activity.visibleCheck.setChecked(false);
      }

      // if the email setting are "ONLINE login status",
      // check the "ONLINE login type" checkbox
      if (choosedAccount.isOnlineLogin()) {
         activity.onlineCheck.setChecked(true);
      } else {
         activity.onlineCheck.setChecked(false);
      }

      // if the email setting are "AUTO login", set the password
      // value and check the checkbox
      if (choosedAccount.isAutoLogin()) {
         // This runs after the remember-password step. With auto-login off, what that step set
         // stays; with it on, the password comes from the chosen account.
         activity.autoLoginCheck.setChecked(true);
         activity.rememberCheck.setChecked(true);
         LoginActivity.passwordEdit.setText(choosedAccount.getPassword());
      } else {
         activity.autoLoginCheck.setChecked(false);
      }

      // The avatar is looked up by the full stored email. When there is none the image is cleared,
      // but the view's visibility is left as it was.
      byte[] avaterByte = CoreControler.chatDatabase.loadSelfHeadIcon(userName);
      if (avaterByte != null) {
         choosedAccount.setAvatar(avaterByte);
         activity.iconView.setVisibility(View.VISIBLE);
         Bitmap bitmap = BitmapFactory.decodeByteArray(avaterByte, 0, avaterByte.length);
         activity.iconView.setImageBitmap(bitmap);
      } else {
         choosedAccount.setAvatar((byte[]) null);
         activity.iconView.setImageBitmap(null);
      }
   }
}
