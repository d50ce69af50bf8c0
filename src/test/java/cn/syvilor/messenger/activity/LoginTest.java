/*
 * Signs alice in, waits for the contact list to show the server's two roster entries as
 * group/contact in order, and checks that the server has her online.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.syvilor.messenger.AppHost;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: log in with account, domain and password; the contact list tab shows the server's roster. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

  @Test
  public void loginOpensTheContactListWithTheRoster() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    // The roster arrives after the login completes, so the test waits for both entries before
    // comparing them.
    AppHost.waitUntil(() -> AppHost.roster(main).size() == 2, 10000);
    assertEquals(Arrays.asList("Friends/bob@syvilor.cn", "Work/carol@syvilor.cn"), AppHost.roster(main));
    assertTrue(AppHost.stubs().mccp.isOnline("alice@syvilor.cn"));
  }

}
