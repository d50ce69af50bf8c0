/*
 * Main-thread handler for MainActivity in which a message whose what is 1 refreshes the session
 * count and other values are ignored.
 */
package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;

final class MainHandler extends Handler {
   
   final MainActivity activity;
   MainHandler(final MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void handleMessage(Message msg) {
      switch (msg.what) {
      case 1:
         activity.updateSessionNumber();
         break;
      }
   }
}
