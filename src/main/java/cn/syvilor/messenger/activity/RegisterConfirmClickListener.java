/*
 * Handles the confirm button of the registration dialog. It writes the stored account back into
 * the account field. It then reads the trimmed account, password and code into the activity, sends
 * them with command 38, and shows a cancelable progress dialog.
 */
package cn.syvilor.messenger.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

/**
 * 注册确认按钮的单击事件监听
 */
final class RegisterConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * 构造函数
     */
    RegisterConfirmClickListener(RegisterActivity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * 按键单击处理
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Overwriting the field first makes registerAccount below come from the stored account
        // rather than from any later edit.
        activity.accountEdit.setText(account);

        activity.registerAccount = activity.accountEdit.getText().toString().trim();
        activity.registerPassword = activity.passwordEdit.getText().toString().trim();
        // The code input is sent as the third argument, after the domain-qualified account and the
        // password.
        String name = activity.codeInput.getText().toString().trim();

        // 发送注册协议
        CoreControler.instance.sendCommand(38, new Object[] { activity.registerAccount + "@syvilor.cn", activity.registerPassword,
                name });

        // The arguments are no title, indeterminate and cancelable. The dialog is kept in the
        // activity's progressDialog field.
        activity.progressDialog = ProgressDialog.show(activity, null,
                activity.getString(R.string.register_wait), true, true);
    }
    
    final RegisterActivity activity;
    private final String account;
}
