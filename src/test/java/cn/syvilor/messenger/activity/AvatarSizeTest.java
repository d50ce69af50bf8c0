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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J9 with real bitmaps: a picked picture that is 96 x 96 already (its scaled copy is the picture
 * itself) is uploaded. Apart from AvatarTest, whose camera step needs the default graphics (the
 * camera's shot there is no picture), since one test class runs in one graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarSizeTest {

  @Test
  public void pickedImageOfTheAvatarSizeIsUploaded() throws Exception {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    ContactListActivity list = (ContactListActivity) AppHost.tab(main);
    list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 9));
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
    Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    File crop = new File(((Uri) pick.getParcelableExtra("output")).getPath());
    crop.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(crop)) {
      Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    list.onActivityResult(2, Activity.RESULT_OK, new Intent());
    AppHost.waitUntil(() -> AppHost.stubs().mccp.avatarOf("alice@syvilor.cn") != null, 20000);
    byte[] png = AppHost.stubs().mccp.avatarOf("alice@syvilor.cn");
    assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
  }
}
