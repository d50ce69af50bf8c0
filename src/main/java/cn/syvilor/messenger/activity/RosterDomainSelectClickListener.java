package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.R;

final class RosterDomainSelectClickListener implements DialogInterface.OnClickListener {
   final AddRosterActivity activity;
   RosterDomainSelectClickListener(final AddRosterActivity activity) {
      this.activity = activity;
   }

   /**
    * Set the domain value when each item on the dialog options have been
    * clicked.
    */
   @Override
   public final void onClick(DialogInterface dialog, int which) {

      activity.domainButton.setText(activity.domains[which]);
      activity.domainButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.down_arrow, 0);
      // Clears the hint once a domain is chosen, so only the selected domain shows.
      activity.domainButton.setHint("");
      // cancel also runs any cancel listener set on the dialog.
      dialog.cancel();

   }

}
