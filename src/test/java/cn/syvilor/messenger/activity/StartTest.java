/*
 * Checks the two ways the app can start when no account is stored: from the launcher through the
 * splash screen, and by Android restoring the main screen directly. Both paths must show the login
 * tab inside MainActivity's local activity manager. Native graphics mode lets AppHost.screen save
 * real renderings of the splash and login screens.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.control.CoreControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J1; also the README's start command, which leaves a PNG of each screen in target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void launcherStartsTheAppAndShowsTheLoginTab() {
    AppHost.pointAtStubs(false);
    // Launching goes through the splash screen first.
    Activity splash = AppHost.launch();
    assertTrue(splash instanceof SplashActivity);
    // Saves the splash screen as a PNG under the name "1-splash".
    AppHost.screen(splash, "1-splash");
    // The splash must hand over to MainActivity within twenty seconds.
    Activity main = AppHost.follow(20000);
    assertTrue(main instanceof MainActivity);
    // MainActivity fills its tab asynchronously, so the test waits for a current child before
    // reading its class.
    AppHost.waitUntil(() -> ((MainActivity) main).getLocalActivityManager().getCurrentActivity() != null, 10000);
    assertEquals(LoginActivity.class, ((MainActivity) main).getLocalActivityManager().getCurrentActivity().getClass());
    // The server host is set later than the tab, so this waits for it before checking that it
    // points at the local stubs.
    AppHost.waitUntil(() -> CoreControler.clientInfo != null && CoreControler.clientInfo.getServerHost() != null, 20000);
    assertEquals("127.0.0.1", CoreControler.clientInfo.getServerHost());
    AppHost.screen(main, "2-login");
  }

  /** Android brings the main screen back by itself after the process ended (no splash): with no account yet, the login tab shows. */
  @Test
  public void mainScreenRestoredWithoutTheSplashShowsTheLoginTab() {
    AppHost.pointAtStubs(false);
    // Starts MainActivity directly without the splash, as Android does when it restores the
    // screen.
    MainActivity main = (MainActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    AppHost.waitUntil(() -> AppHost.tab(main) != null, 10000);
    assertEquals(LoginActivity.class, AppHost.tab(main).getClass());
  }
}
