/*
 * Handles the OK button of the registration-success dialog. It copies the new account and password
 * into the login screen's static fields and sets the domain button. It then raises the
 * pending-login flag and finishes the top activity.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;

import cn.syvilor.messenger.core.ApplicationManager;

/**
 * 注册成功按键监听
 */
final class RegisterSuccessClickListener implements DialogInterface.OnClickListener {
    /**
     * 构造函数
     */
    RegisterSuccessClickListener(RegisterSuccessHandler handler) {
        this.handler = handler;
    }

    /**
     * 按键响应
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LoginActivity.accountEdit.setText(handler.activity.registerAccount);
        LoginActivity.passwordEdit.setText(handler.activity.registerPassword);
        LoginActivity.domainButton.setText("@syvilor.cn");

        // loginPending is a static flag and is set before finishTopActivity closes the current
        // screen.
        LoginActivity.loginPending = true;
        ApplicationManager.finishTopActivity();
    }
    
    final RegisterSuccessHandler handler;
}
