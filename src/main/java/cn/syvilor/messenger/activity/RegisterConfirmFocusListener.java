package cn.syvilor.messenger.activity;

import android.view.View;
import android.widget.Toast;

import cn.syvilor.messenger.R;

/**
 * 注册确认密码失焦事件监听
 */
final class RegisterConfirmFocusListener implements View.OnFocusChangeListener {
    /**
     * 构造函数
     */
    RegisterConfirmFocusListener(RegisterActivity activity) {
        this.activity = activity;
    }

    /**
     * 焦点转移时的事件响应
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Checks run only when the confirmation field loses focus.
        if (!hasFocus) {
            String s = activity.confirmInput.getText().toString();
            String t = activity.passwordEdit.getText().toString();
            if (s != null && t != null) {
                // The comparison is exact and untrimmed. Any difference, including whitespace,
                // warns and clears the confirmation so it must be typed again; an empty
                // confirmation only asks for it.
                if (!s.equals(t) && !"".equals(s)) {
                    Toast.makeText(activity, R.string.register_confirm_password_different_error, Toast.LENGTH_LONG).show();
                    activity.confirmInput.setText("");
                } else if (activity.passwordEdit.getText().toString().length() > 0 && "".equals(s)) {
                    Toast.makeText(activity, R.string.register_confirm_password, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    final RegisterActivity activity;
}
