/*
 * Validates the registration account field when it loses focus, and records the field's text when
 * it gains focus. On blur, an empty field resets the state. A trimmed value equal to the recorded
 * one is skipped. Otherwise length, '@' and space checks can set an error state, and a value that
 * passes is sent with command 37 and marked as checking. Each outcome is stored in accountState
 * and shown through showAccountState.
 */
package cn.syvilor.messenger.activity;

import android.view.View;

import cn.syvilor.messenger.control.CoreControler;

/**
 * 注册帐号失焦事件监听
 */
final class RegisterAccountFocusListener implements View.OnFocusChangeListener {
    /**
     * 构造函数
     */
    RegisterAccountFocusListener(RegisterActivity activity) {
        this.activity = activity;
    }

    /**
     * 焦点转移时的事件响应
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            String as = activity.accountEdit.getText().toString();
            // A raw length of 0 means nothing was typed, so the default state is shown without any
            // checks.
            if (as.length() == 0) {
                activity.accountState = activity.stepDefault;
                activity.showAccountState(activity.accountState);
                return;
            }

            String t = as.trim();
            // lastAccount holds the untrimmed text captured on focus, so ' bob' compared with the
            // trimmed 'bob' counts as changed. Whitespace-only input trims to empty and still
            // enters this block.
            if ("".equals(t) || !t.equals(activity.lastAccount)) {
                // Trimmed lengths of 3 to 64 are accepted; for example 'ab' (2) or a 65-character
                // name sets stepInputError.
                if ((t.length() > 0 && t.length() < 3) || t.length() > 64) {
                    activity.accountState = activity.stepInputError;
                    activity.showAccountState(activity.accountState);
                    return;
                }

                // The domain is appended automatically, so a typed '@' is rejected as a wrong
                // name.
                if (t.contains("@")) {
                    activity.accountState = activity.stepWrongName;
                    activity.showAccountState(activity.accountState);
                    return;
                }

                // Inner spaces survive the trim, so 'a b' is rejected here.
                if (t.contains(" ")) {
                    activity.accountState = activity.stepWrongName;
                    activity.showAccountState(activity.accountState);
                    return;
                }

                // 发送核对帐号的协议
                CoreControler.instance.sendCommand(37, t + "@syvilor.cn");
                activity.accountState = activity.stepChecking;
                activity.showAccountState(activity.accountState);
            }
        } else {
            // Recording the text on focus gain lets the blur branch tell whether the value
            // changed.
            activity.lastAccount = activity.accountEdit.getText().toString();
        }
    }
    
    final RegisterActivity activity;
    
}
