/*
 * Drives a full registration through the stub server and provides view helpers that the other
 * registration and account tests reuse. The main test fills the form, reading the captcha answer
 * from the stub server, and asks for the taken name "bob". It then accepts the address the server
 * suggests and confirms the result dialog. Finally it checks that the login tab now holds the new
 * account's name, password and domain. The helpers rely on requestFocus before setText, so that
 * each typing step moves focus away from the previous field.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J5: register from the login tab. A taken name gets the server's suggestion, whose confirmation
 * registers it; success fills the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

  @Test
  public void registeringATakenNameOffersTheSuggestionAndFillsTheLoginForm() {
    // Opens the app at the login tab, where the register button is.
    MainActivity main = AppHost.startAtLogin(true);
    AppHost.tab(main).findViewById(R.id.BtnRegister).performClick();
    RegisterActivity register = (RegisterActivity) AppHost.follow(10000);
    // The captcha must be loaded before its code is typed; the stub server's first captcha code is
    // the one shown.
    AppHost.waitUntil(() -> captcha(register) != null, 20000);
    type(register, R.id.register_password, "secret77");
    type(register, R.id.register_confirm_password, "secret77");
    // The captcha answer goes into the field with id defaultUrl and comes straight from the stub
    // server's list of issued codes.
    type(register, R.id.defaultUrl, AppHost.stubs().mccp.captchaCodes().get(0));
    // The name is typed last; "bob" is taken, which makes the server offer another address.
    type(register, R.id.register_username, "bob");
    // The box with id regiter_box is ticked before the form is sent.
    register.findViewById(R.id.regiter_box).performClick();
    register.findViewById(R.id.register_button).performClick();

    AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && shown(ShadowAlertDialog.getLatestAlertDialog()).contains("bob1@syvilor.cn"), 20000);
    // Accepting the suggestion is what registers it.
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    // Waits for both the account on the stub server and the activity's result dialog, since the
    // dialog alone does not prove the account exists.
    AppHost.waitUntil(() -> AppHost.stubs().mccp.hasAccount("bob1@syvilor.cn") && register.resultDialog != null, 20000);
    ((AlertDialog) register.resultDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming the result dialog closes the registration screen and returns to the login tab.
    AppHost.waitUntil(() -> register.isFinishing(), 5000);
    // The address is split: the form holds "bob1" and the domain view "@syvilor.cn", as the next
    // assertions check.
    assertEquals("bob1", text(AppHost.tab(main), R.id.account_edit));
    assertEquals("secret77", text(AppHost.tab(main), R.id.password_edit));
    assertEquals("@syvilor.cn", text(AppHost.tab(main), R.id.show_domain));
  }

  /**
   * Returns the captcha's drawable only while the image view is visible and holds a
   * BitmapDrawable, and null otherwise, so waits can poll it safely before loading finishes.
   */
  static BitmapDrawable captcha(RegisterActivity register) {
    ImageView image = register.findViewById(R.id.register_codeImage);
    return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
        ? (BitmapDrawable) image.getDrawable() : null;
  }

  /**
   * Requesting focus first means the field focused before it loses focus, which starts the name
   * check in RegisterNameCheckTest.
   */
  static void type(RegisterActivity register, int id, String text) {
    EditText edit = register.findViewById(id);
    edit.requestFocus();
    edit.setText(text);
  }

  /**
   * String.valueOf turns a dialog with no message into "null", so callers can call contains on the
   * result without a null check.
   */
  static String shown(AlertDialog dialog) {
    return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
  }

  /**
   * Reads any activity's TextView, or any subclass of it such as an EditText, as a plain String.
   */
  static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
