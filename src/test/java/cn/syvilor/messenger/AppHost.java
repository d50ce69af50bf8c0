/*
 * Drives the app inside Robolectric the way a device and a user would. stubs starts the local
 * StubServers and pointAtStubs writes the app's preferences. launch prepares the task list and the
 * parent hook, then starts the launcher activity. follow and waitUntil turn the activity starts
 * the app asks for into real activities while they run the main looper. The login helpers chain
 * these calls in order: preferences before launch, and launch before follow. The remaining helpers
 * read the dialogs and the contact list.
 */
package cn.syvilor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.LoginActivity;
import cn.syvilor.messenger.activity.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
      // A BindException means the ports are already taken, which is treated as the servers already
      // running elsewhere, so null is returned instead of failing.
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
    // A view that has not been laid out has a width or height of 0, which createBitmap rejects, so
    // each side is at least 1.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // The system property screens.dir overrides the folder, and mkdirs creates it when it is
    // missing.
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
    // Calls stubs first so the servers are up before the app reads these settings. commit writes
    // synchronously, so the values are in place before launch.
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
    // The callback is registered before the first activity is built, so every child activity,
    // including the first tab, passes through ParentSetter.
    app.registerActivityLifecycleCallbacks(new ParentSetter());
    // The app's own task, on top while it runs, as a device lists it to the app (getRunningTasks).
    android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
    task.topActivity = intent.getComponent();
    // The task list reports the launcher component on top, so app code that asks getRunningTasks
    // sees itself in front.
    shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
    return start(intent);
  }

  /** Creates, starts and resumes the activity an intent names. */
  @SuppressWarnings("unchecked")
  public static Activity start(Intent intent) {
    try {
      // The intent must name an explicit component. An intent that names only an action fails here
      // on getComponent.
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      // setup runs create, start, postCreate, resume and visible, so the returned activity is
      // already on screen.
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Waits (running the main looper) until the app asks to start an activity, then starts it. */
  public static Activity follow(long timeoutMillis) {
    Application app = RuntimeEnvironment.getApplication();
    Intent[] next = new Intent[1];
    // A lambda can only capture effectively final locals, so the one-element array carries the
    // intent out of the condition.
    waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
    return start(next[0]);
  }

  /** Runs the main looper, in steps of 50 ms of its clock and real time, until cond holds. */
  public static void waitUntil(BooleanSupplier cond, long timeoutMillis) {
    // The deadline is wall-clock time, because the looper's clock runs ahead by 50 ms per step
    // regardless of real time.
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out after " + timeoutMillis + " ms");
      }
      // Advancing the looper's clock runs the posted messages and the delayed ones that fall due,
      // such as timers the app schedules.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        // The real pause gives the app's network threads and the servers time to answer between
        // looper steps.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns without checking the condition again.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Points the app at the stand-ins, launches it and returns the main screen once its login tab shows. */
  public static MainActivity startAtLogin(boolean termsAccepted) {
    pointAtStubs(termsAccepted);
    launch();
    // Waits for the launcher activity to start the main screen, then for its tab body to show the
    // login activity.
    MainActivity main = (MainActivity) follow(20000);
    waitUntil(() -> tab(main) instanceof LoginActivity, 10000);
    return main;
  }

  /** Starts the app again after it ended (stored prefs and database kept) and returns its main screen. */
  public static MainActivity restart() {
    launch();
    return (MainActivity) follow(20000);
  }

  /** The activity shown in the main screen's tab body. */
  public static Activity tab(MainActivity main) {
    return main.getLocalActivityManager().getCurrentActivity();
  }

  /** Taps the dialog's list item whose text is item (the domain dialog, menus built as dialogs). */
  public static void pickItem(AlertDialog dialog, String item) {
    ShadowAlertDialog shadow = shadowOf(dialog);
    CharSequence[] items = shadow.getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().equals(item)) {
        shadow.clickOnItem(i);
        return;
      }
    }
    throw new AssertionError("no item " + item);
  }

  /**
   * Fills the login form as a user does (the name typed, the domain picked in the domain dialog,
   * the password typed) and taps the login button.
   */
  public static void typeLogin(MainActivity main, String email, String password) {
    LoginActivity login = (LoginActivity) tab(main);
    String name = email.substring(0, email.indexOf('@'));
    ((android.widget.EditText) login.findViewById(R.id.account_edit)).setText(name);
    login.findViewById(R.id.show_domain).performClick();
    pickItem(ShadowAlertDialog.getLatestAlertDialog(), email.substring(name.length()));
    ((android.widget.EditText) login.findViewById(R.id.password_edit)).setText(password);
    login.findViewById(R.id.BtnLogin).performClick();
  }

  /**
   * Starts the app (terms already accepted), logs in as email/password through the login tab and
   * waits until the contact list tab shows the account's groups; returns the main screen.
   */
  public static MainActivity logIn(String email, String password) {
    MainActivity main = startAtLogin(true);
    typeLogin(main, email, password);
    // Waits until the contact list tab shows, its adapter is set and at least one group exists,
    // which means the roster has arrived and been shown.
    waitUntil(() -> tab(main) instanceof ContactListActivity
        && ((ExpandableListView) tab(main).findViewById(R.id.main_contact_explist)).getExpandableListAdapter() != null
        && ((ExpandableListView) tab(main).findViewById(R.id.main_contact_explist)).getExpandableListAdapter().getGroupCount() > 0, 30000);
    return main;
  }

  /** Taps a button (AlertDialog.BUTTON_POSITIVE...) of the dialog shown last and runs what the tap posts. */
  public static void answerDialog(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    // idle runs everything the click posted to the main looper before the caller checks the
    // result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The contact list tab's rows as "group/contact email", one per contact, in the list's order. */
  public static java.util.List<String> roster(MainActivity main) {
    java.util.List<String> rows = new java.util.ArrayList<>();
    android.widget.ExpandableListAdapter list = ((ExpandableListView) tab(main).findViewById(R.id.main_contact_explist)).getExpandableListAdapter();
    for (int g = 0; g < list.getGroupCount(); g++) {
      for (int c = 0; c < list.getChildrenCount(g); c++) {
        // The adapter's groups must be ContactRegistry objects and its children Buddy objects, or
        // these casts fail.
        rows.add(((cn.syvilor.messenger.model.ContactRegistry) list.getGroup(g)).getDescription() + "/"
            + ((cn.syvilor.messenger.model.Buddy) list.getChild(g, c)).getEmail());
      }
    }
    return rows;
  }

  /**
   * Android hands each child of an ActivityGroup (LocalActivityManager) its parent; Robolectric's
   * shadow answers getParent() from its own field, so the host passes the parent on to it.
   */
  private static final class ParentSetter implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityPreCreated(Activity activity, android.os.Bundle state) {
      try {
        // Reads Activity's private mParent field by reflection, because that is where the platform
        // stores the ActivityGroup parent.
        java.lang.reflect.Field field = Activity.class.getDeclaredField("mParent");
        field.setAccessible(true);
        Activity parent = (Activity) field.get(activity);
        // Only activities started by a LocalActivityManager have a parent, so top-level activities
        // are left as they are.
        if (parent != null) {
          shadowOf(activity).setParent(parent);
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public void onActivityCreated(Activity activity, android.os.Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
  }
}
