/*
 * Drives the weibo assistant through these helpers in order: logIn signs in and tapWeiboRow
 * reaches the weibo row through the sessions tab. followAuthorizePage then does the browser's part
 * of authorising, and resolveAndStart starts the activity the app's resulting intent resolves to.
 * The test waits for the kept token and posts text, then a small PNG picked with attach, then a
 * text file. Each time it checks what the weibo host received and what the assistant's list shows.
 * WeiboKeptTokenTest reuses the same helpers.
 */
package cn.syvilor.messenger.weibo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.SessionListActivity;
import cn.syvilor.messenger.activity.WeiboAssistActivity;
import cn.syvilor.messenger.activity.WebInfoActivity;
import cn.syvilor.messenger.model.PersonalContact;
import cn.syvilor.messenger.model.RangeValue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import cn.syvilor.messenger.activity.WebTabTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.WeiboHost;

/** J25: the weibo row authorises against the weibo stand-in; the assistant posts and lists posts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PageLog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the README's start command runs: the photo is read with real bytes
public class WeiboTest {

  /** The tab's activity, its parent set as Android sets it for an embedded child. */
  static Activity tab(MainActivity main) {
    Activity child = AppHost.tab(main);
    shadowOf(child).setParent(main);
    return child;
  }

  /** Opens the sessions tab (through the web tab's session bar) and taps the weibo row. */
  static void tapWeiboRow(MainActivity main) {
    main.findViewById(R.id.bottom_3).performClick();
    // Called only for its effect: the web tab gets its parent before its session bar button is
    // clicked.
    tab(main);
    main.findViewById(R.id.main_toolbar_session).performClick();
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof SessionListActivity, 10000);
    ListView list = tab(main).findViewById(R.id.session_list);
    // The first row holding a PersonalContact is clicked. performItemClick gets a null view, so
    // this relies on the list's listener using only the position.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) instanceof PersonalContact) {
        list.performItemClick(null, i, 0);
        return;
      }
    }
    throw new AssertionError("no weibo row");
  }

  /** Does what a device's browser does with the authorize page: follows its redirect. */
  static void followAuthorizePage(MainActivity main) throws Exception {
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof WebInfoActivity, 20000);
    WebView view = tab(main).findViewById(R.id.wv);
    String url = null;
    // Keeps the last logged page starting with the authorize address, so a later load wins over an
    // earlier one. If none matched, url stays null and the URL constructor throws.
    for (String u : WebTabTest.PageLog.pages) {
      url = u.startsWith("http://api.t.sina.com.cn/oauth/authorize") ? u : url;
    }
    HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the 302 and its Location header can be read and handed to the
    // page's own WebViewClient, as a browser would load that address.
    page.setInstanceFollowRedirects(false);
    assertEquals(302, page.getResponseCode());
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location"));
  }

  /** Starts the activity an implicit intent the app sent resolves to, as Android does. */
  static Activity resolveAndStart() {
    // The app's last started intent is implicit; the package manager's match supplies the class
    // name AppHost.start needs.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    return AppHost.start(intent);
  }

  /** Picks the named file of the storage root for the next post, as the picture button lets a user do. */
  static void attach(Activity assistant, String name) {
    assistant.findViewById(R.id.weibo_picture).performClick();
    // The picture button starts a file picker for a result; its intent is started here as a real
    // activity.
    Intent pick = shadowOf(assistant).getNextStartedActivityForResult().intent;
    Activity files = AppHost.start(pick);
    ListView names = files.findViewById(R.id.locallist);
    for (int i = 0; i < names.getAdapter().getCount(); i++) {
      if (names.getAdapter().getItem(i).equals(name)) {
        names.performItemClick(null, i, 0);
      }
    }
    // Hands the picker's result code and intent back to the assistant by hand; nothing else
    // delivers them.
    shadowOf(assistant).receiveResult(pick, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
  }

  /** Types text into the post dialog showing and sends it. */
  static void send(String text) {
    // Relies on the post dialog being the latest alert dialog and on its custom view being an
    // EditText.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idles the main looper so work the send posted runs before the caller starts waiting.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the app and logs in as alice through the login tab. */
  static MainActivity logIn() {
    MainActivity main = AppHost.startAtLogin(true);
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity, 20000);
    return main;
  }

  @Test
  public void authoriseThenPostTextAndPhotoAndList() throws Exception {
    MainActivity main = logIn();
    tapWeiboRow(main);
    followAuthorizePage(main);
    WeiboAssistActivity assistant = (WeiboAssistActivity) resolveAndStart();
    WeiboHost weibo = AppHost.stubs().weibo;
    AppHost.waitUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences("sinaweibo", 0).getAll().size() == 2, 20000);
    assertFalse(weibo.accessAuthorization.contains("oauth_token_secret")); // the secret only signs
    assistant.findViewById(R.id.weibo_release).performClick();
    send("hello from the assistant");
    AppHost.waitUntil(() -> weibo.posts.size() == 1, 20000);
    assertEquals("hello from the assistant", weibo.posts.get(0).text);
    ListView list = assistant.findViewById(R.id.weibo_list);
    // Checked right after the host's count with no wait, so the list must already show the new
    // post by then.
    assertEquals(1, list.getAdapter().getCount());
    assertTrue(((RangeValue) list.getAdapter().getItem(0)).getLabel().contains("hello from the assistant"));

    // An all-black 8 by 8 image is enough, since only the arrival of picture bytes is checked.
    File photo = new File(Environment.getExternalStorageDirectory(), "beach.png");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
    attach(assistant, "beach.png");
    send("a photo");
    AppHost.waitUntil(() -> weibo.posts.size() == 2, 20000);
    assertEquals("a photo", weibo.posts.get(1).text);
    assertTrue(weibo.posts.get(1).pictureBytes > 0);
    assertEquals(2, list.getAdapter().getCount());

    // a file that is no picture: the assistant says so, nothing is posted
    Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "no picture".getBytes());
    attach(assistant, "notes.txt");
    send("a note");
    String notPicture = assistant.getString(R.string.changeiconfiletypeerror);
    // Waits until the latest dialog shows the assistant's file-type error, then the host must
    // still hold just the two earlier posts.
    AppHost.waitUntil(() -> notPicture.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000);
    assertEquals(2, weibo.posts.size());
  }
}
