/*
 * Exercises two side checks of the registration screen against the stub server. Moving focus out
 * of the name field asks the server whether the name is free, and the answer shows as one of two
 * string resources in the name's title view. The "change code" button must replace the captcha
 * bitmap with a new one. RegisterTest's helpers type text, read views and find the captcha, and
 * every server answer is awaited by polling.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5's checks: leaving the name field asks the server whether it is free; "change code" fetches another captcha. */
@RunWith(RobolectricTestRunner.class)
public class RegisterNameCheckTest {

  @Test
  public void nameCheckAnswersTakenOrFreeAndChangeCodeFetchesAnotherImage() {
    // Opens the app on the login tab, the only place the register button is found.
    MainActivity main = AppHost.startAtLogin(true);
    AppHost.tab(main).findViewById(R.id.BtnRegister).performClick();
    // The activity reached from the register button, awaited for up to ten seconds.
    RegisterActivity register = (RegisterActivity) AppHost.follow(10000);
    // "bob" is an account on the stub server, so the answer must be the taken title,
    // register_username_title4.
    RegisterTest.type(register, R.id.register_username, "bob");
    // Typing nothing into the password field moves focus there, and leaving the name field is what
    // sends the check.
    RegisterTest.type(register, R.id.register_password, "");
    String taken = register.getString(R.string.register_username_title4);
    AppHost.waitUntil(() -> RegisterTest.text(register, R.id.register_username_title).equals(taken), 20000);
    // "dave" has no account, so the second check must produce register_username_title3.
    RegisterTest.type(register, R.id.register_username, "dave");
    RegisterTest.type(register, R.id.register_password, "");
    String free = register.getString(R.string.register_username_title3);
    AppHost.waitUntil(() -> RegisterTest.text(register, R.id.register_username_title).equals(free), 20000);

    // The captcha helper returns null until the image view is visible and holds a bitmap, so this
    // waits for the first image to load.
    AppHost.waitUntil(() -> RegisterTest.captcha(register) != null, 20000);
    // Keeps the first bitmap so the wait below can see the view holding a different one.
    Object first = RegisterTest.captcha(register).getBitmap();
    register.findViewById(R.id.register_change_code).performClick();
    // Compares object identity, so any newly set bitmap ends the wait even if its pixels are the
    // same.
    AppHost.waitUntil(() -> RegisterTest.captcha(register).getBitmap() != first, 20000);
    // The stub server has issued exactly two codes: one for the first image and one for the image
    // after "change code".
    assertEquals(2, AppHost.stubs().mccp.captchaCodes().size());
    // The button must be enabled again once the new image has arrived.
    assertTrue(register.findViewById(R.id.register_change_code).isEnabled());
  }
}
