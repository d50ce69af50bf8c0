/*
 * Writes a config file as if it were kept from an earlier run, has the update host publish nothing
 * at its path, and has the gateway offer an optional upgrade. prompt and message, which
 * ForcedUpdateTest also uses, read the dialog. The test dismisses the prompt with the negative
 * button, signs in, and compares the kept file byte for byte.
 */
package cn.syvilor.messenger.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.activity.MainActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J26: the gateway offers an upgrade; the prompt shows its notes, and login goes on after it. The
 * config host has no config this time: the one kept from before stays.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateConfigTest {

  /** The prompt showing over the login tab. */
  static AlertDialog prompt() {
    // Requires both a created dialog and one that is showing, so a dialog that exists but is not
    // yet shown does not end the wait.
    AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  @Test
  public void optionalUpgradeShowsTheNotesAndLoginGoesOn() throws Exception {
    File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "201c.cfg");
    byte[] kept = "homepage=http://mobile.example/portal.html\n".getBytes("UTF-8");
    Files.write(cfg.toPath(), kept);
    // Set before the app starts, so the config fetch at startup already finds nothing there.
    AppHost.stubs().updates.publish("/config/201c.cfg", null);
    AppHost.stubs().mccp.offerUpgrade("7.2.0.1", "http://updates.example/msn.apk", false);
    MainActivity main = AppHost.startAtLogin(true);
    AlertDialog dialog = prompt();
    assertTrue(message(dialog), message(dialog).contains("7.2.0.1"));
    assertTrue(message(dialog), message(dialog).contains("Photos in the weibo assistant"));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Runs the main looper's queued work so the click's dismissal has happened before isShowing is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
    // Reaching the server shows login went on past the prompt; the byte compare then shows the
    // empty fetch left the kept file alone.
    AppHost.waitUntil(() -> AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 20000);
    assertArrayEquals(kept, Files.readAllBytes(cfg.toPath()));
  }
}
