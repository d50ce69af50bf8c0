/*
 * Everything happens in onCreate: the dialog has no negative button, so its ensure button is the
 * only one it offers.
 */
package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.view.TitleDialogBuilder;

/**
 * Shows the uncaught-exception prompt over the error layout. OK dismisses the dialog and closes
 * the activity.
 */
public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.error);
		new TitleDialogBuilder(this)
				.setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about)
				.setMessage(getString(R.string.uncaughtexception))
				.setPositiveButton(R.string.dialog_str_ensure, new OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before finish so its window closes while the
						// activity still exists.
						dialog.dismiss(); finish();
					}
				}).create().show();
	}
}
