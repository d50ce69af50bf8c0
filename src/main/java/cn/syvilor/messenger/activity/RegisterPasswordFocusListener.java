/*
 * Checks the registration password field when it loses focus. A toast warns about a space or a
 * length outside the allowed range, and only the space case also empties the field.
 */
package cn.syvilor.messenger.activity;

import android.view.View;
import android.widget.Toast;

import cn.syvilor.messenger.R;

/**
 * 注册帐号密码失焦事件监听
 */
final class RegisterPasswordFocusListener implements View.OnFocusChangeListener {
    /**
     * 构造函数
     */
    RegisterPasswordFocusListener(RegisterActivity activity) {
        this.activity = activity;
    }

    /**
     * 焦点转移时的事件响应
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus is handled; gaining focus does nothing.
        if (!hasFocus) {
            // The text is checked untrimmed, so leading or trailing spaces count as spaces.
            String s = activity.passwordEdit.getText().toString();
            if (s != null) {
                // Any space clears the field. Otherwise the length must be
                // 0 or 6 to 16; a 5-character password warns but is kept.
                if (s.indexOf(" ") >= 0) {
                    Toast.makeText(activity, R.string.register_wrongpassword, Toast.LENGTH_SHORT).show();
                    activity.passwordEdit.setText("");
                } else if ((s.length() > 0 && s.length() < 6) || s.length() > 16) {
                    // For example, a 6-character or 16-character password passes silently, while a
                    // 17-character one warns and is left in place.
                    Toast.makeText(activity, R.string.register_password_input_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    final RegisterActivity activity;
    
}
