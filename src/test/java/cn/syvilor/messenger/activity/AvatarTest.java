/*
 * Drives the own-avatar flow twice from the contact list tab and checks each upload on the mccp
 * stub decodes to 96 x 96. The first pass picks a 300 x 300 gallery picture through pickPicture.
 * The second takes a shot in ConversationCameraActivity and follows the CROP intent that comes
 * back. Menu.FIRST + 9 opens the source dialog, and onActivityResult calls with 2, 9 and 3 replay
 * the gallery, camera and crop results, so the test itself writes each cropped file where the
 * app's intent asked. The display name set first is later expected in the last login account that
 * chatDatabase saved.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Menu;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * J9: a picked image, cropped by the gallery, is scaled to 96 x 96 and uploaded to the stand-in; then
 * a photo taken in the camera screen, cropped by the system's crop, the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

  @Test
  public void pickedImageAndPhotoAreScaledAndUploaded() throws Exception {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    ContactListActivity list = (ContactListActivity) AppHost.tab(main);
    // The RCPI line carries the own name, spaces escaped.
    CoreControler.account.setDisplayName("Alice Wu");
    // A side of 300 is larger than the avatar, so the 96 x 96 checks below show that the app
    // scaled the picture down rather than passing it on unchanged.
    pickPicture(list, 300);
    // The second wait below compares against this array, so png must hold the first upload before
    // the photo pass starts.
    AppHost.waitUntil(() -> AppHost.stubs().mccp.avatarOf("alice@syvilor.cn") != null, 60000);
    byte[] png = AppHost.stubs().mccp.avatarOf("alice@syvilor.cn");
    Bitmap got = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(96, got.getWidth());
    assertEquals(96, got.getHeight());
    // With no personal message, the ACPI reply's handler still runs: it saves the own profile.
    AppHost.waitUntil(() -> "Alice Wu".equals(CoreControler.chatDatabase.getLastLoginAccount().getDisplayName()), 10000);

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 9));
    // The photo entry is chosen by its label, while pickPicture clicks position 0 for the gallery.
    AppHost.pickItem(ShadowAlertDialog.getLatestAlertDialog(), list.getString(R.string.photo));
    ConversationCameraActivity cam = (ConversationCameraActivity) AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    // The callbacks of the surface view's holder are invoked by hand, creating the surface and
    // sizing it 640 x 480 before the shutter and the complete buttons are clicked.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.findViewById(R.id.camera_new_surfaceView)).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
      cb.surfaceCreated(holder);
      cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
    }
    cam.findViewById(R.id.camera_photo_start).performClick();
    cam.findViewById(R.id.camera_new_complete).performClick();
    // Passes the camera screen's result intent back to the list with 9 and 2, after which the list
    // starts the CROP intent that is read next.
    list.onActivityResult(9, 2, shadowOf(cam).getResultIntent());
    // The system's crop cuts the photo square and writes it where the app asked.
    Intent cropIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
    Bitmap photo = BitmapFactory.decodeFile(cropIntent.getData().getPath());
    // Crops the top-left square on the shorter side, doing what the crop activity would. For
    // example, a 640 x 480 photo gives a 480 x 480 square.
    int side = Math.min(photo.getWidth(), photo.getHeight());
    try (FileOutputStream out = new FileOutputStream(((Uri) cropIntent.getParcelableExtra("output")).getPath())) {
      Bitmap.createBitmap(photo, 0, 0, side, side).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The crop result carries only an empty Bundle of extras; the square itself exists only in the
    // output file written above.
    list.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
    // Waits until the stored avatar is no longer the same array object as the first upload, which
    // marks the second upload.
    AppHost.waitUntil(() -> AppHost.stubs().mccp.avatarOf("alice@syvilor.cn") != png, 60000);
    byte[] png2 = AppHost.stubs().mccp.avatarOf("alice@syvilor.cn");
    assertEquals(96, BitmapFactory.decodeByteArray(png2, 0, png2.length).getWidth());
  }

  /** Picks a side x side picture from the gallery for the own avatar; the gallery writes its 1:1 crop where the app asked. */
  static void pickPicture(ContactListActivity list, int side) throws Exception {
    // Position 0 of the source dialog is the gallery entry. The chooser started next wraps the
    // pick intent in EXTRA_INTENT, and the pick intent's output extra names the file the crop must
    // land in.
    list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 9));
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    File crop = new File(((Uri) pick.getParcelableExtra("output")).getPath());
    // The parent directory of the output file may not exist yet, so it is created before the file
    // is written.
    crop.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(crop)) {
      // A blank ARGB_8888 bitmap of side x side, saved as JPEG at quality 90, takes the place of
      // the gallery's 1:1 crop.
      Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Request code 2 with RESULT_OK and an empty intent reports the pick as done; the picture
    // reaches the app only through the file written above.
    list.onActivityResult(2, Activity.RESULT_OK, new Intent());
  }
}
