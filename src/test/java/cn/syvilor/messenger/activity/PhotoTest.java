/*
 * Goes down the attach dialog's camera path in a chat with bob. camera starts
 * ConversationCameraActivity from the chat's request and, because Robolectric makes no surface,
 * calls each surface callback's created and changed hooks at 640x480. The test cancels once,
 * checking result code 4 and that nothing is offered. It then shoots and completes, checking
 * result code 2, the path extra, and exactly one offer to bob naming the photo and its size.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
  /** Opens the camera from the attach choice, with its preview surface made as a device makes it. */
  private static ConversationCameraActivity camera(ConversationActivity a, ShadowActivity.IntentForResult[] started) {
    a.findViewById(R.id.cons_file).performClick();
    AppHost.pickItem(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.photo));
    started[0] = shadowOf(a).getNextStartedActivityForResult();
    ConversationCameraActivity cam = (ConversationCameraActivity) AppHost.start(started[0].intent);
    // Without these callbacks the camera screen's preview would never be set up.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.findViewById(R.id.camera_new_surfaceView)).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
      cb.surfaceCreated(holder);
      cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
    }
    return cam;
  }

  /** Cancel sends nothing; a photo taken and completed is offered to bob as a .jpg file. */
  @Test
  public void takePhoto() throws Exception {
    ConversationActivity a = FileTest.chatWithBob();
    // bob signs in before the camera opens, so his reader is already collecting when the offer
    // arrives.
    Peer bob = new Peer("bob@syvilor.cn", "bob12345");
    ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    ConversationCameraActivity cam = camera(a, started);
    cam.findViewById(R.id.camera_new_cancel).performClick();
    assertEquals(4, shadowOf(cam).getResultCode());
    assertTrue(cam.isFinishing());
    // Handing the cancel result back lets the chat react to it, and the single-ROA count at the
    // end shows that this sent nothing.
    shadowOf(a).receiveResult(started[0].intent, 4, shadowOf(cam).getResultIntent());

    cam = camera(a, started);
    cam.findViewById(R.id.camera_photo_start).performClick();
    cam.findViewById(R.id.camera_new_complete).performClick();
    assertEquals(2, shadowOf(cam).getResultCode());
    // The photo's path is read from the result extra before it is delivered to the chat.
    File photo = new File(shadowOf(cam).getResultIntent().getStringExtra("path"));
    shadowOf(a).receiveResult(started[0].intent, 2, shadowOf(cam).getResultIntent());
    AppHost.waitUntil(() -> bob.line("ROA ") != null, 30000);
    String[] roa = bob.line("ROA ").split(" ");
    // Fields 5 and 6 of the offer must be the photo's file name and its length in bytes.
    assertEquals(photo.getName() + " " + photo.length(), roa[5] + " " + roa[6]);
    assertEquals(1, bob.lines.stream().filter(l -> l.startsWith("ROA ")).count());
    bob.close();
  }
}
