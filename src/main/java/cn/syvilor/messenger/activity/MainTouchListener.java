/*
 * Touch listener for MainActivity that never consumes a touch; returning false passes each event
 * to normal handling.
 */
package cn.syvilor.messenger.activity;

import android.view.MotionEvent;
import android.view.View;

final class MainTouchListener implements View.OnTouchListener {
   
   final MainActivity activity;
   MainTouchListener(final MainActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public final boolean onTouch(View v, MotionEvent event) {
      return false;
   }
}
