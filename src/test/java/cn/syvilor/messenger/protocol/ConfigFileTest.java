package cn.syvilor.messenger.protocol;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.WebInfoActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** J26: after AQGW the app downloads 201c.cfg from the update host and uses its home page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConfigFileTest.Pages.class)
public class ConfigFileTest {

  /** Records the last page (not script) the code has a WebView load. */
  @Implements(WebView.class)
  public static class Pages extends ShadowWebView {
    static String last;

    @Implementation
    @Override
    protected void loadUrl(String url) {
      last = url.startsWith("javascript:") ? last : url;
      super.loadUrl(url);
    }
  }

  @Test
  public void theDownloadedConfigGivesTheHomePage() {
    AppHost.stubs().updates.publish("/config/201c.cfg",
        "homepage=http://mobile.example/portal.html\nmsgLink=http://mobile.example/\nsinaweiboenable=1\n");
    MainActivity main = AppHost.startAtLogin(true);
    File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "201c.cfg");
    AppHost.waitUntil(cfg::isFile, 20000);
    main.findViewById(R.id.bottom_3).performClick();
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof WebInfoActivity, 10000);
    assertEquals("http://mobile.example/portal.html", Pages.last);
  }
}
