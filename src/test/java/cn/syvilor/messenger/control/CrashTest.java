/*
 * Checks the app's default uncaught-exception handler: an exception thrown on the main looper
 * after a normal start must lead to ErrorActivity, a log under msnlog when external storage is
 * mounted, and a sign-out at the server when logged in. crash posts the throw and, because idle
 * rethrows it in the test thread rather than ending the main thread, passes it to the default
 * handler by hand; each case then expects the started ErrorActivity intent.
 */
package cn.syvilor.messenger.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.activity.ErrorActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

  /** Starts the app as a user does, then lets a main-thread exception go uncaught. */
  private static Intent crashAfterStart(String state) {
    // The storage state is set before launch, so it already holds when the crash is handled.
    ShadowEnvironment.setExternalStorageState(state);
    AppHost.pointAtStubs(false);
    AppHost.launch();
    AppHost.follow(20000);
    return crash();
  }

  private static Intent crash() {
    RuntimeException boom = new IllegalStateException("boom on the main thread");
    new Handler(Looper.getMainLooper()).post(() -> { throw boom; });
    try {
      shadowOf(Looper.getMainLooper()).idle();
    } catch (RuntimeException e) {
      // What the runtime does when the main thread dies: hand it to the default handler.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
    }
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(next);
    assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
    return next;
  }

  private static File[] logs() {
    File[] files = new File(Environment.getExternalStorageDirectory(), "msnlog").listFiles();
    // listFiles returns null when the folder does not exist, as when no log was written.
    return files == null ? new File[0] : files;
  }

  @Test
  public void uncaughtExceptionOpensErrorScreenAndWritesLog() throws Exception {
    Intent intent = crashAfterStart(Environment.MEDIA_MOUNTED);
    File[] logs = logs();
    // Exactly one log, its name starting with "log", holding the exception message and a
    // versionName field.
    assertEquals(1, logs.length);
    assertTrue(logs[0].getName().startsWith("log"));
    String text = new String(Files.readAllBytes(logs[0].toPath()));
    assertTrue(text.contains("boom on the main thread"));
    assertTrue(text.contains("versionName="));
    Activity error = AppHost.start(intent);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The positive button must close the dialog and finish ErrorActivity once the main looper has
    // been idled.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(!dialog.isShowing() && error.isFinishing());
  }

  @Test
  public void withoutMountedStorageTheScreenStillOpensAndNoLogIsWritten() {
    crashAfterStart(Environment.MEDIA_REMOVED);
    assertEquals(0, logs().length);
  }

  @Test
  public void crashWhileSignedInSignsOutAtTheServer() {
    AppHost.typeLogin(AppHost.startAtLogin(true), "alice@syvilor.cn", "alice123");
    // Waits for both the login flag and a loaded group list, so the crash comes while fully signed
    // in.
    AppHost.waitUntil(() -> CoreControler.loggedIn && CoreControler.groupMap.size() > 0, 30000);
    assertTrue(AppHost.stubs().mccp.isOnline("alice@syvilor.cn"));
    crash();
    AppHost.waitUntil(() -> !AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 10000);
  }
}
