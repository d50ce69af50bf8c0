package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import cn.syvilor.messenger.AppHost;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: a picked image, cropped by the gallery, is scaled to 96 x 96 and uploaded to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

  @Test
  public void pickedImageIsScaledAndUploaded() throws Exception {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    ContactListActivity list = (ContactListActivity) AppHost.tab(main);
    list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 9));
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The gallery writes its 1:1 crop where the app asked.
    File crop = new File(((Uri) pick.getParcelableExtra("output")).getPath());
    crop.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(crop)) {
      Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    list.onActivityResult(2, Activity.RESULT_OK, new Intent());
    AppHost.waitUntil(() -> AppHost.stubs().mccp.avatarOf("alice@syvilor.cn") != null, 60000);
    byte[] png = AppHost.stubs().mccp.avatarOf("alice@syvilor.cn");
    Bitmap got = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(96, got.getWidth());
    assertEquals(96, got.getHeight());
  }
}
