/*
 * Covers how an account stored on sign-in is used afterwards. The first test signs in with auto
 * login and the quiet state, lets the app end its process, and checks that a restart signs in by
 * itself, quiet again. It then signs out and checks that picking the stored account fills the
 * form, shows the stored picture and can delete the account. The second test shows that an account
 * kept with "remember" alone still gets its password when picked from the drop-down with keys.
 * Alice's picture is uploaded beforehand by a separate Peer, so the stored icon can be compared by
 * size.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowProcess;

/**
 * J4: a login with auto login and quiet state signs in by itself at the next start; the remembered
 * account is offered on the login tab; picking it fills the form; it can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountTest {

  @Test
  public void autoLoginAtTheNextStartThenTheStoredAccountIsPickedAndDeleted() throws Exception {
    // The picture is uploaded before the app starts, so alice's sign-in can fetch and store it.
    byte[] photo = uploadPhoto("alice@syvilor.cn", "alice123");
    MainActivity first = AppHost.startAtLogin(true);
    AppHost.tab(first).findViewById(R.id.auto_login).performClick(); // ticks "remember" too
    // Clicking login_visible unticks signing in as online, which is why the state below is the
    // quiet one.
    AppHost.tab(first).findViewById(R.id.login_visible).performClick();
    AppHost.typeLogin(first, "alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.tab(first) instanceof ContactListActivity, 20000);
    assertEquals(0x0E, AppHost.stubs().mccp.stateOf("alice@syvilor.cn")); // "sign in as online" unticked: quiet
    // Menu.FIRST + 4, once confirmed, kills the process and takes alice offline, which the wait
    // checks.
    AppHost.tab(first).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 4));
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()) && !AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 10000);
    // The screen resolution is kept to show that the restarted app sends the same value.
    String screen = CoreControler.screenResolution; // the size the sign-in tells the server

    // the next start signs in by itself, quiet again
    MainActivity main = AppHost.restart();
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity && AppHost.stubs().mccp.isOnline("alice@syvilor.cn"), 30000);
    assertEquals(0x0E, AppHost.stubs().mccp.stateOf("alice@syvilor.cn"));
    assertEquals(screen, CoreControler.screenResolution);
    // Menu.FIRST + 7, once confirmed, signs out to the login tab.
    AppHost.tab(main).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 7));
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof LoginActivity, 20000);

    LoginActivity login = (LoginActivity) AppHost.tab(main);
    AutoCompleteTextView account = login.findViewById(R.id.account_edit);
    // The form and icon are cleared so that every value checked below can only come from picking
    // the stored account.
    account.setText("");
    ((CheckBox) login.findViewById(R.id.login_remember)).setChecked(false);
    ((CheckBox) login.findViewById(R.id.login_visible)).setChecked(false);
    login.iconView.setImageBitmap(null);
    ListAdapter list = account.getAdapter();
    // Exactly one stored account, alice, is offered.
    assertEquals(1, list.getCount());
    // The row is built with a fresh FrameLayout as its parent, so it can be clicked outside the
    // drop-down.
    View row = list.getView(0, null, new FrameLayout(login));
    row.performClick();
    assertEquals("alice", RegisterTest.text(login, R.id.account_edit).trim());
    assertEquals("@syvilor.cn", RegisterTest.text(login, R.id.show_domain));
    assertEquals("alice123", RegisterTest.text(login, R.id.password_edit));
    assertTrue(((CheckBox) login.findViewById(R.id.login_remember)).isChecked());
    assertTrue(((CheckBox) login.findViewById(R.id.login_visible)).isChecked());
    // The stored icon has the same byte length as the uploaded PNG.
    assertEquals(photo.length, CoreControler.chatDatabase.loadSelfHeadIcon("alice@syvilor.cn").length);
    // A 40-pixel width shows the stored picture is displayed rather than a default one.
    assertEquals(40, ((BitmapDrawable) login.iconView.getDrawable()).getBitmap().getWidth()); // the stored picture shows
    // the whole address typed, with the keyboard's trailing space: leaving the field finds the account too
    login.iconView.setVisibility(View.INVISIBLE);
    account.requestFocus();
    // A full address with a trailing space must still match the stored account.
    account.setText("alice@syvilor.cn ");
    login.findViewById(R.id.password_edit).requestFocus();
    assertEquals(View.VISIBLE, login.iconView.getVisibility());

    // Deleting from the row, once confirmed, removes the stored account and empties the form.
    row.findViewById(R.id.login_delete).performClick();
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, CoreControler.chatDatabase.loadSelfAccounts().size());
    assertEquals("", RegisterTest.text(login, R.id.account_edit));
    assertEquals("", RegisterTest.text(login, R.id.password_edit));
  }

  /** An account stored with "remember" alone, picked from the drop-down by the keyboard, fills its password. */
  @Test
  public void rememberedAccountWithoutAutoLoginKeepsItsPassword() {
    MainActivity main = AppHost.startAtLogin(true);
    // Only "remember" is ticked; auto login stays off.
    AppHost.tab(main).findViewById(R.id.login_remember).performClick();
    AppHost.typeLogin(main, "alice@syvilor.cn", "alice123");
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof ContactListActivity, 20000);
    AppHost.tab(main).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 7));
    AppHost.answerDialog(AlertDialog.BUTTON_POSITIVE);
    AppHost.waitUntil(() -> AppHost.tab(main) instanceof LoginActivity, 20000);

    LoginActivity login = (LoginActivity) AppHost.tab(main);
    AutoCompleteTextView account = login.findViewById(R.id.account_edit);
    ((EditText) login.findViewById(R.id.password_edit)).setText("");
    ((CheckBox) login.findViewById(R.id.login_remember)).setChecked(false);
    account.showDropDown();
    shadowOf(Looper.getMainLooper()).idle();
    // Down selects the first drop-down entry and Enter picks it, with the looper idled after each
    // key so the popup handles it.
    for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
      account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("alice123", RegisterTest.text(login, R.id.password_edit));
    assertTrue(((CheckBox) login.findViewById(R.id.login_remember)).isChecked());
  }

  /** Uploads a 40 x 40 picture as the account's own (RCPI, then its RBIN block), as another client of it would. */
  private static byte[] uploadPhoto(String email, String password) throws Exception {
    // Uploads the picture through a Peer as alice, which gets a picture in place before the app
    // starts.
    AppHost.stubs();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // An empty 40 by 40 ARGB_8888 bitmap compressed as PNG; the returned bytes are compared by
    // length later.
    Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    try (Peer peer = new Peer(email, password)) {
      // RCPI declares the picture as PNG with its byte size and the key k1 that links it to the
      // block sent next.
      peer.send("RCPI", "Alice", "x", "x", "x", "PNG", String.valueOf(png.size()), "k1");
      // Waits for ACPI before sending the block.
      peer.await("ACPI");
      // The RBIN line carries the key k1 and the PNG size, with the PNG bytes attached.
      peer.sendLine("RBIN 90 k1 " + png.size() + " 0 " + png.size(), png.toByteArray());
      // ABIN confirms the block was received before the Peer signs out at the end of the try
      // block.
      peer.await("ABIN");
    }
    return png.toByteArray();
  }
}
