/*
 * Logs alice in, picks a gallery picture that is already 96 x 96 through AvatarTest.pickPicture,
 * then polls the mccp stub until alice has an avatar and checks that the uploaded bytes decode to
 * a bitmap 96 pixels wide. The class runs in NATIVE graphics mode, so the JPEG that pickPicture
 * writes and the bytes that get uploaded are real bitmaps that decode.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;
import cn.syvilor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
    AvatarTest.pickPicture(list, 96);
    // The upload happens off the test thread, so the avatar is polled for up to 20 seconds before
    // it is read.
    AppHost.waitUntil(() -> AppHost.stubs().mccp.avatarOf("alice@syvilor.cn") != null, 20000);
    byte[] png = AppHost.stubs().mccp.avatarOf("alice@syvilor.cn");
    assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
  }
}
