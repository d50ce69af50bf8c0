/*
 * Publishes a config file on the update host before the app starts. It then waits until the app
 * has saved that file as 201c.cfg in its files directory, taps the third bottom button, and checks
 * that the web tab loads the homepage value from the file.
 */
package cn.syvilor.messenger.protocol;

import static org.junit.Assert.assertEquals;

import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.WebInfoActivity;
import java.io.File;
import cn.syvilor.messenger.activity.WebTabTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J26: after AQGW the app downloads 201c.cfg from the update host and uses its home page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
public class ConfigFileTest {

  @Test
  public void theDownloadedConfigGivesTheHomePage() {
    AppHost.stubs().updates.publish("/config/201c.cfg",
        "homepage=http://mobile.example/portal.html\nmsgLink=http://mobile.example/\nsinaweiboenable=1\n");
    MainActivity main = AppHost.startAtLogin(true);
    File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "201c.cfg");
    // The download runs in the background with no other signal, so the file's appearance is what
    // the test waits on.
    AppHost.waitUntil(cfg::isFile, 20000);
    main.findViewById(R.id.bottom_3).performClick();
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof WebInfoActivity, 10000);
    assertEquals("http://mobile.example/portal.html", WebTabTest.lastPage());
  }
}
