/*
 * Receives the registration result on its looper. For message code 1 it builds a success dialog
 * that names the account from the account field. The dialog's ensure button is wired to
 * RegisterSuccessClickListener, and the dialog is stored in the activity's resultDialog.
 */
package cn.syvilor.messenger.activity;

import android.os.Handler;
import android.os.Message;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.view.TitleDialogBuilder;

/**
 * 注册成功处理
 */
final class RegisterSuccessHandler extends Handler {
	/**
	 * 构造函数
	 */
	RegisterSuccessHandler(RegisterActivity activity) {
		this.activity = activity;
	}

	/**
	 * 处理注册结果消息队列
	 */
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1) {
			// The account is read from the field, not from registerAccount, and is placed between
			// the two prompt strings.
			String account = activity.accountEdit.getText().toString().trim();
			String accountString = activity.getString(R.string.register_success_prompt1) + account
			        + activity.getString(R.string.register_success_prompt2);
			String title = activity.getString(R.string.register_success);
			activity.resultDialog = (new TitleDialogBuilder(activity)).setTitleWithIcon(title, R.drawable.dialog_title_success)
			        .setMessage(accountString)
			        .setPositiveButton(R.string.dialog_str_ensure, new RegisterSuccessClickListener(this)).create();
			activity.resultDialog.show();
			// Drops any queued code-1 messages, so duplicates do not open a second dialog.
			removeMessages(1);
		}
	}
	
	final RegisterActivity activity;
}
