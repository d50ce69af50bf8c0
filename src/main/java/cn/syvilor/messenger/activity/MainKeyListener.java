/*
 * Dialog key listener that consumes only the search key by returning true for it; other keys get
 * default handling.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class MainKeyListener implements DialogInterface.OnKeyListener {
   
   final MainActivity activity;
   MainKeyListener(final MainActivity activity) {
      this.activity = activity;
   }
   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode,
         KeyEvent event) {
      return (keyCode == KeyEvent.KEYCODE_SEARCH);
   }
}
