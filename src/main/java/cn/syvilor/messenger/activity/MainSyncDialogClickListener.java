/*
 * On the dialog's button, sends each contact group not of type 1 to CoreControler with request
 * code 8 and the signed-in email. It then cleans up CoreControler state and reports result code 2.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.model.ContactGroup;

import java.util.ArrayList;

final class MainSyncDialogClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   MainSyncDialogClickListener(final MainActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
	   ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>(CoreControler.contactMap.values());
	   final UserAccount account = CoreControler.account;
	   if(groups.size() > 0 && account != null){
		   String email = account.getEmail();
		   // The first fixedGroupCount groups are trimmed first. When a group holds more contacts
		   // than its sync count, that many contacts are removed from its front, so 5 contacts
		   // with a sync count of 2 leaves the last 3.
		   for(int i = 0, len = CoreControler.fixedGroupCount; i < len; i++){
		         if(groups.get(i).getType() != 1
		        		 && groups.get(i).getContacts().size() > groups.get(i).getSyncCount()){
		        	 for(int j = 0, l = groups.get(i).getSyncCount(); j < l; j++){
		        		 groups.get(i).getContacts().remove(0);
		        	 }
		        	 CoreControler.instance.sendRequest(8, 
								 new Object[]{
		        	 groups.get(i), email});
		         }
		   }
		   // Groups after the fixed ones are sent untrimmed.
		   for (int k = CoreControler.fixedGroupCount, l = groups.size(); k < l; k++) {
		         if(groups.get(k).getType() != 1){
		        	 CoreControler.instance.sendRequest(8, 
							 new Object[]{
							groups.get(k), email});
		         }
		   }
	   }
	   // Clean-up and the result report run even when there are no groups or no account.
	   CoreControler.cleanUp();
	   CoreControler.instance.onResultReceived(2, null);
   }
}
