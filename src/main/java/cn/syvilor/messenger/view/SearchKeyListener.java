/*
 * Dialog key listener, attached by TitleDialogBuilder, that swallows the search key.
 */
package cn.syvilor.messenger.view;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the search key so it does not dismiss the dialog.
 */
final class SearchKeyListener implements DialogInterface.OnKeyListener {
        final TitleDialogBuilder mTitleDialogBuilder;

        SearchKeyListener(TitleDialogBuilder titleDialogBuilder) {
            mTitleDialogBuilder = titleDialogBuilder;
        }

        @Override
        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true marks the search key handled; every other key falls through to the
            // dialog's default handling.
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
        
    }
