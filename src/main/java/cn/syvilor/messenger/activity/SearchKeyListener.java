/*
 * Dialog key listener for LoginActivity that consumes only the search key by returning true for
 * it; other keys fall through to default handling.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener implements DialogInterface.OnKeyListener {
   final LoginActivity activity;

   SearchKeyListener(final LoginActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode,
         KeyEvent event) {
      // search button clicked
      return keyCode == KeyEvent.KEYCODE_SEARCH;
   }
}
