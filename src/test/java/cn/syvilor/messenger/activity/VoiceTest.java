/*
 * Sends voice clips from the voice dialog in three rounds that share one chat, one peer connection
 * and the activity's VoiceRecorder. The recorder shadow writes nothing, so after Record (Button04)
 * the test writes clip bytes into the recording file itself, and Stop (Button03) uploads them; the
 * peer's byte count and its RRV line show what arrived. Later rounds check the automatic stop and
 * a cache path that cannot hold files.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.media.VoiceRecorder;
import cn.syvilor.messenger.model.ContactGroup;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  /** Records a clip in the voice dialog of a chat with no session yet and sends it: bob gets RRV and the clip's bytes. */
  @Test
  public void sendVoice() throws Exception {
    ConversationActivity a = FileTest.newChatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    Peer bob = new Peer("bob@syvilor.cn", "bob12345");
    a.findViewById(R.id.cons_voice).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Record must create exactly one file in the cache folder; it is found by listing the folder
    // because its name is not known here.
    dialog.findViewById(R.id.Button04).performClick();
    // what the device's recorder writes into the file it was given
    File[] clips = new File(Environment.getExternalStorageDirectory(), "Android/data/cn.syvilor.messenger/cache").listFiles();
    assertEquals(1, clips.length);
    // A 20000-byte pattern of i * 3 truncated to a byte lets the peer's copy be compared byte for
    // byte.
    byte[] clip = new byte[20000];
    for (int i = 0; i < clip.length; i++) {
      clip[i] = (byte) (i * 3);
    }
    Files.write(clips[0].toPath(), clip);
    dialog.findViewById(R.id.Button03).performClick();
    // The byte count is the only sign the upload finished; fields 2 to 4 of RRV must then be the
    // group id, the sending account and the clip length.
    AppHost.waitUntil(() -> bob.bytes().length == clip.length, 20000);
    assertArrayEquals(clip, bob.bytes());
    String[] rrv = bob.line("RRV ").split(" ");
    assertEquals(chat.getGroupId() + " alice@syvilor.cn " + clip.length, rrv[2] + " " + rrv[3] + " " + rrv[4]);
    AppHost.waitUntil(() -> a.getString(R.string.send_voice_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

    // J16 limit: Stop before Record does nothing; the recorder stops itself after 14 s; Stop then sends the clip
    a.findViewById(R.id.cons_voice).performClick();
    AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
    limit.findViewById(R.id.Button03).performClick();
    assertTrue(limit.isShowing());
    limit.findViewById(R.id.Button04).performClick();
    // Written only after Record, so the file exists; recordFile is read statically and names the
    // current recording.
    Files.write(VoiceRecorder.recordFile.toPath(), clip);
    // mediaRecorder is private, so reflection reaches it to watch its shadow; STATE_RELEASED marks
    // the automatic stop.
    Field mr = VoiceRecorder.class.getDeclaredField("mediaRecorder");
    mr.setAccessible(true);
    ShadowMediaRecorder device = shadowOf((MediaRecorder) mr.get(a.voiceRecorder));
    long start = System.currentTimeMillis();
    AppHost.waitUntil(() -> device.getState() == ShadowMediaRecorder.STATE_RELEASED, 20000);
    long took = System.currentTimeMillis() - start;
    // The 12 to 17 s window around the 14 s limit leaves room for scheduling and polling delays.
    assertTrue("stopped after " + took + " ms", took > 12000 && took < 17000);
    limit.findViewById(R.id.Button03).performClick();
    // The peer's total doubles because both clips arrive over the same connection.
    AppHost.waitUntil(() -> bob.bytes().length == 2 * clip.length, 20000);

    // The card takes no file where the clips go: Record starts nothing, Cancel closes, and no
    // recorder is stopped 14 s later (no error screen)
    File cache = clips[0].getParentFile();
    for (File f : cache.listFiles()) {
      f.delete();
    }
    cache.delete();
    // An empty file now sits where the cache folder was, so no recording file can be made inside
    // it.
    Files.write(cache.toPath(), new byte[0]);
    a.findViewById(R.id.cons_voice).performClick();
    AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
    refused.findViewById(R.id.Button04).performClick();
    refused.findViewById(R.id.Button02).performClick();
    assertFalse(refused.isShowing());
    // Waits past the 14 s limit, then drains every started activity, none of which may be
    // ErrorActivity.
    Thread.sleep(16000);
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      assertNotEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
    }
    bob.close();
  }
}
