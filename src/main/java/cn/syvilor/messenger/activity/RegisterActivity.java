/*
 * Runs the account sign-up form: username, password, confirmation and an image verification code,
 * plus a terms checkbox that enables the submit button. Replies arrive later through
 * onRestoreState as a Vector, and its shape selects the case: a new code image, a Boolean
 * name-availability answer, a status or error String, or a two-element status plus account.
 * accountState carries the username-check step from those replies into the submit check and is
 * saved across recreation. Submitting and refreshing the code go out as numbered events through
 * CoreControler.instance.sendEvent, and a success code becomes message 1 on successHandler.
 */
package cn.syvilor.messenger.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.constants.CodeIndex;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.FileTransfer;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.Vector;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static String className = "cn.syvilor.messenger.activity.RegisterActivity";

    /**
     * Holds one of the step constants below. Submit refuses only when it equals stepNameTaken, so
     * a name whose check is still pending can be submitted.
     */
    int accountState;

    /**
     * Step values 0 to 6 choose the username title text in showStepTitle. stepServerMessage keeps
     * the caller's text instead of loading a resource.
     */
    final int stepDefault = 0;

    final int stepChecking = 1;

    final int stepNameFree = 2;

    final int stepNameTaken = 3;

    final int stepWrongName = 4;

    final int stepInputError = 5;

    final int stepServerMessage = 6;

    EditText accountEdit;

    EditText passwordEdit;

    EditText confirmInput;

    private LinearLayout backgroundLayout;

    private TextView uploadView;

    EditText codeInput;

    private ImageView codeImageView;

    private TextView changeCodeView;

    String registerAccount;

    String registerPassword;

    String lastAccount;

    private ImageView submitButton;

    String pendingText;

    private ImageView frameView;

    private AnimationDrawable frameAnimation;

    ProgressDialog progressDialog;

    Dialog resultDialog;

    /**
     * Receives message 1 whenever a registration reply carries code index 43.
     */
    private Handler successHandler = new RegisterSuccessHandler(this);

    int state = 0;

    /**
     * Passes an empty message, which every step except stepServerMessage replaces with a resource
     * string.
     */
    void showAccountState(int state) {
        showStepTitle(state, "");
    }

    private void showStepTitle(int step, String message) {
        TextView title = (TextView) findViewById(R.id.register_username_title);
        switch (step) {
            case stepChecking:
                message = getString(R.string.register_username_title2);
                break;
            case stepNameFree:
                message = getString(R.string.register_username_title3);
                break;
            case stepNameTaken:
                message = getString(R.string.register_username_title4);
                break;
            case stepDefault:
                message = getString(R.string.register_username_title);
                break;
            case stepWrongName:
                message = getString(R.string.register_wrongname);
                break;
            case stepInputError:
                message = getString(R.string.register_username_input_error);
                break;
            case stepServerMessage:
                break;
            default:
                message = getString(R.string.register_username_title);
        }
        // Highlight the text after the opening parenthesis in red
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);
        // Example: for "Name (taken)" the "(" is at 5, so start is 6 and end is 11, colouring
        // "taken" but not the closing parenthesis. Without a "(", indexOf gives -1 and start
        // becomes 0, so everything but the last character is coloured. An empty message gives end
        // -1 and no span.
        int start = message.indexOf("(") + 1;
        int end = message.length() - 1;
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xffff0000);
        if (end >= start) ssb.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        title.setText(ssb);
    }

    @Override
    public final void onRestoreState(Object data) {
        // A null payload switches the main screen back to tab 0 instead of updating the form.
        if (data == null) {
            MainActivity tabActivity = (MainActivity) CoreControler.mainActivity;
            tabActivity.selectTab(0);
            return;
        }

        Vector params = (Vector) data;
        if (params.size() != 0) {
            // Two elements: the first is a status string checked by code index. The second is an
            // account, and its part before "@" becomes the name handed to the confirm listener.
            if (params.size() > 1) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (params.get(1) instanceof String) {
                    String account = (String) params.get(1);
                    final String name = account.substring(0, account.indexOf("@"));
                    // Code index 43 is treated as success. Any other reply shows both strings
                    // joined in a dialog whose confirm button goes to
                    // RegisterConfirmClickListener.
                    if (CodeIndex.getCodeIndex((String) params.get(0)) == 43) {
                        successHandler.sendEmptyMessage(1);
                    } else {
                        Dialog dialog = new TitleDialogBuilder(this)
                                .setTitleWithIcon(getString(R.string.dialog_title_prompt),
                                        R.drawable.pop_icon_about)
                                .setMessage((String) params.get(0) + (String) params.get(1))
                                .setPositiveButton(R.string.dialog_str_ensure,
                                        new RegisterConfirmClickListener(this, name))
                                .setNegativeButton(R.string.cancel, null).create();
                        dialog.show();
                    }
                }
            } else if (params.get(0) instanceof FileTransfer) {
                // A new verification image: stops the loading animation, hides the upload text and
                // frame, and decodes the received bytes into a bitmap.
                frameAnimation.stop();
                uploadView.setVisibility(View.GONE);
                frameView.setVisibility(View.GONE);
                byte[] body = ((FileTransfer) params.get(0)).getContent();
                Bitmap image = BitmapFactory.decodeByteArray(body, 0, body.length);
                // backgroundLayout is used when it is set; otherwise the image goes into
                // codeImageView.
                if (backgroundLayout != null) {
                    Drawable imageDrawable = new BitmapDrawable(image);
                    backgroundLayout.setBackgroundDrawable(imageDrawable);
                    backgroundLayout.setVisibility(View.VISIBLE);
                } else {
                    codeImageView.setImageBitmap(image);
                    codeImageView.setVisibility(View.VISIBLE);
                }
                int color = getResources().getColor(R.color.register_lightblue);

                // Re-enables the change-code link that onClick greyed out when it asked for this
                // image.
                changeCodeView.setTextColor(color);
                changeCodeView.setEnabled(true);
            } else if (params.get(0) instanceof Boolean) {
                // Answer to the username availability check: true marks the name free, false marks
                // it taken, which later blocks submit.
                if ((Boolean) params.get(0)) {
                    accountState = stepNameFree;
                } else {
                    accountState = stepNameTaken;
                }
                showAccountState(accountState);
            } else if (params.get(0) instanceof String) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // Same success test as the two-element case.
                if (CodeIndex.getCodeIndex((String) params.get(0)) == 43) {
                    successHandler.sendEmptyMessage(1);
                } else {
                    String error = (String) params.get(0);
                    // Replies starting with "42" have those two characters stripped and the rest
                    // shown in the username title, so "42name too short" shows "name too short".
                    // Any other string becomes a long toast.
                    if (error.startsWith(String.valueOf(42))) {
                        accountState = stepServerMessage;
                        showStepTitle(accountState, error.substring(2));
                    } else {
                        Toast.makeText(this, (String) params.get(0), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Dismisses only if the dialog exists and is showing, so repeated calls do nothing.
     */
    public final void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final String getActivityName() {
        return className;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityMode = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // Sets the default title before the fields are looked up; showStepTitle finds its own
        // TextView.
        showAccountState(stepDefault);

        accountEdit = (EditText) findViewById(R.id.register_username);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        confirmInput = (EditText) findViewById(R.id.register_confirm_password);
        codeInput = (EditText) findViewById(R.id.defaultUrl);
        codeImageView = (ImageView) findViewById(R.id.register_codeImage);

        accountEdit.setOnFocusChangeListener(new RegisterAccountFocusListener(this));
        passwordEdit.setOnFocusChangeListener(new RegisterPasswordFocusListener(this));
        confirmInput.setOnFocusChangeListener(new RegisterConfirmFocusListener(this));

        ImageView backImageView = (ImageView) findViewById(R.id.register_back_button);
        backImageView.setOnClickListener(this);

        changeCodeView = (TextView) findViewById(R.id.register_change_code);
        String codeText = changeCodeView.getText().toString();
        // Wraps the existing label in underline markup. The link starts grey and disabled until
        // onRestoreState receives the first code image.
        changeCodeView.setText(Html.fromHtml("<u>" + codeText + "</u>"));
        changeCodeView.setTextColor(0xFF888888);
        changeCodeView.setEnabled(false);
        changeCodeView.setOnClickListener(this);

        uploadView = (TextView) findViewById(R.id.registor_upload);

        CheckBox agreeBox = (CheckBox) findViewById(R.id.regiter_box);
        agreeBox.setOnCheckedChangeListener(this);

        TextView terms = (TextView) findViewById(R.id.register_check);
        String underline = terms.getText().toString();
        terms.setText(Html.fromHtml("<u>" + underline + "</u>"));
        terms.setOnClickListener(this);

        submitButton = (ImageView) findViewById(R.id.register_button);
        submitButton.setOnClickListener(this);

        frameView = (ImageView) findViewById(R.id.register_updateFrame);
        frameView.setBackgroundResource(R.anim.update_black_frame);
        frameAnimation = (AnimationDrawable) frameView.getBackground();
        // Runs until the first image arrives in onRestoreState. onTouchEvent restarts it on each
        // touch down.
        frameAnimation.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_change_code:
                // Event 12 asks for a new code image. The link stays disabled and the old input is
                // cleared so an old code is not sent with the new image.
                CoreControler.instance.sendEvent(12, (Object) null);
                changeCodeView.setTextColor(0xff888888);
                changeCodeView.setEnabled(false);
                codeInput.setText("");
                break;
            case R.id.register_button:
                // Trimmed values are used both for the checks and for the request, so surrounding
                // spaces are never sent.
                registerAccount = accountEdit.getText().toString().trim();
                registerPassword = passwordEdit.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                String confirmPassword = confirmInput.getText().toString().trim();

                // Checks run in order and stop at the first failure, each with its own toast:
                // account 3 to 64 characters, password 6 to 16, confirmation present and equal,
                // code present. For example, account "ab" fails at once with the username error,
                // before the password is looked at.
                if (registerAccount.length() >= 3 && registerAccount.length() <= 64) {
                    if (registerPassword.length() < 6 || registerPassword.length() > 16) {
                        Toast.makeText(this, R.string.register_password_input_error, Toast.LENGTH_LONG).show();
                        return;
                    } else if ("".equals(confirmPassword)) {
                        Toast.makeText(this, R.string.register_confirm_password, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!registerPassword.equals(confirmPassword)) {

                        Toast.makeText(this, R.string.register_confirm_password_different_error,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if ("".equals(code)) {
                        Toast.makeText(this, R.string.code_empty, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.register_username_input_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only a name already reported taken blocks here.
                if (accountState == stepNameTaken) {
                    Toast.makeText(this, R.string.register_usernamenotavaliable, Toast.LENGTH_LONG).show();
                    return;
                }
                // Event 38 carries the account with the fixed domain suffix appended, the password
                // and the code. The cancelable progress dialog shown next is closed by
                // onRestoreState or closeDialog.
                CoreControler.instance.sendEvent(38, new Object[]{registerAccount + "@syvilor.cn", registerPassword,
                        code});
                progressDialog = ProgressDialog.show(this, null, getString(R.string.register_wait), true,
                        true);

                break;
            case R.id.register_back_button:
                super.goBack();
                // The shared cancel flag is set after leaving the page, and then the UI thread
                // pauses for 100 ms.
                CoreControler.registerCancelled = true;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                break;
            case R.id.register_check:
                // Shows the terms text in an info dialog that has only a confirm button.
                dialog = new TitleDialogBuilder(this).setTitleWithIcon(
                        getString(R.string.register_look_provision), R.drawable.pop_icon_terms).setMessage(
                        R.string.register_provision).setPositiveButton(R.string.dialog_str_ensure, null)
                        .create();
                dialog.show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The submit button follows the agreement box.
        if (isChecked) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Any touch hides the keyboard from the windows of all four inputs.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            imm.hideSoftInputFromWindow(confirmInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            imm.hideSoftInputFromWindow(codeInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        int action = event.getAction();
        // A touch down is consumed to restart the loading animation; other actions go to the
        // default handling.
        if (action == MotionEvent.ACTION_DOWN) {
            frameAnimation.start();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.logVerbose("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saves the username-check step so a recreated form still blocks a taken name.
        // onRestoreInstanceState reads it back under the same key.
        outState.putInt("mUserNameValidateStep", accountState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLog.logVerbose("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        accountState = savedInstanceState.getInt("mUserNameValidateStep");
    }
}
