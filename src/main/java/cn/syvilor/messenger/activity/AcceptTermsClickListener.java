/*
 * Records acceptance of the terms of use in shared preferences and in CoreControler's static flag,
 * then resumes login through doLogin.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;

final class AcceptTermsClickListener implements DialogInterface.OnClickListener {
   final LoginActivity activity;

   AcceptTermsClickListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      
      // commit() writes synchronously, so the flag is stored before login resumes.
      CoreControler.instance.getContext().getSharedPreferences("msn_debug", 0).edit().putBoolean("hasAcceptTOU", true).commit();
      
      CoreControler.hasAcceptTOU = true;
      
      activity.doLogin();
   }
}
