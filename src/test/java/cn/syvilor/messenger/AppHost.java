package cn.syvilor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServers;

/**
 * Does the host's part for the job tests, and no more: starts the stand-ins on this machine,
 * points the app's own settings (prefs "msn_debug") at them, launches the manifest's launcher
 * activity, and starts each activity the app asks Android to start.
 */
public final class AppHost {

  private AppHost() {}

  /**
   * The stand-ins, started once per JVM; null when they already run in another process (started
   * by the README's command), which the app then reaches the same way.
   */
  public static StubServers stubs() {
    try {
      return StubServers.start(new File("stubs"));
    } catch (BindException e) {
      return null;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Draws the activity's window into target/screens/NAME.png. */
  public static void screen(Activity activity, String name) {
    View view = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File dir = new File(System.getProperty("screens.dir", "target/screens"));
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Points the gateway address setting at the stand-in, as a user's hand-input setting would. */
  public static void pointAtStubs(boolean termsAccepted) {
    stubs();
    RuntimeEnvironment.getApplication().getSharedPreferences("msn_debug", Context.MODE_PRIVATE).edit()
        .putBoolean("ishandinputDP", true)
        .putString("handipt", "http://gateway.example:9940")
        .putBoolean("hasAcceptTOU", termsAccepted)
        .commit();
  }

  /** Launches the activity the manifest names as MAIN/LAUNCHER. */
  public static Activity launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return start(intent);
  }

  /** Creates, starts and resumes the activity an intent names. */
  @SuppressWarnings("unchecked")
  public static Activity start(Intent intent) {
    try {
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Waits (running the main looper) until the app asks to start an activity, then starts it. */
  public static Activity follow(long timeoutMillis) {
    Application app = RuntimeEnvironment.getApplication();
    Intent[] next = new Intent[1];
    waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
    return start(next[0]);
  }

  /** Runs the main looper, in steps of 50 ms of its clock and real time, until cond holds. */
  public static void waitUntil(BooleanSupplier cond, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + timeoutMillis + " ms");
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
