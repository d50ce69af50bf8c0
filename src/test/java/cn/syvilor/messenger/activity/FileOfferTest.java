/*
 * Opens bob's chat through FileTest.chatWithBob, then has a Peer logged in as bob send raw ROI
 * offers that name the chat's group id. The first offer is refused and must be answered with a
 * line starting "AOI 2 0 0". The second is accepted: fields 4 and 5 of its AOI are echoed back in
 * ROT, and two RBIN chunks then carry the data. The test checks the progress bar reaching 50, the
 * saved file's bytes, the AOT reply, and that opening the bubble points to the saved file.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOfferTest {
  /** Bob offers a file: accepting downloads it (with progress) into Received_files; declining tells the stand-in. */
  @Test
  public void receiveFile() throws Exception {
    ConversationActivity a = FileTest.chatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    // The Peer is closed explicitly at the end instead of through try-with-resources, so it stays
    // open if an assertion fails.
    Peer bob = new Peer("bob@syvilor.cn", "bob12345");
    bob.sendLine("ROI 2 " + chat.getGroupId() + " first.txt 5");
    AppHost.waitUntil(() -> FileTest.button(a, R.string.dialog_str_refuse) != null, 20000);
    FileTest.button(a, R.string.dialog_str_refuse).performClick();
    AppHost.waitUntil(() -> bob.line("AOI 2 ") != null, 20000);
    // Only the first 9 characters are compared, so anything after "AOI 2 0 0" in the refusal is
    // ignored.
    assertEquals("AOI 2 0 0", bob.line("AOI 2 ").substring(0, 9));
    AppHost.waitUntil(() -> FileTest.button(a, R.string.text_trans_accept) == null, 10000); // the refused offer's buttons are gone

    byte[] data = "line one\nline two\n".getBytes("UTF-8");
    bob.sendLine("ROI 3 " + chat.getGroupId() + " report.txt " + data.length);
    AppHost.waitUntil(() -> FileTest.button(a, R.string.text_trans_accept) != null, 20000);
    FileTest.button(a, R.string.text_trans_accept).performClick();
    AppHost.waitUntil(() -> bob.line("AOI 3 ") != null, 30000);
    String[] aoi = bob.line("AOI 3 ").split(" ");
    // Field 3 of the accept line is "1", where the refusal had "0".
    assertEquals("1", aoi[3]);
    bob.sendLine("ROT 4 " + aoi[4] + " " + aoi[5] + " " + data.length + " 7");
    // The data is 18 bytes, two lines of 9, so the first 9-byte chunk is half and the bar must
    // reach 50 percent.
    bob.sendLine("RBIN 5 7 " + data.length + " 0 9", Arrays.copyOf(data, 9));
    AppHost.waitUntil(() -> progress(a) == 50, 10000);
    bob.sendLine("RBIN 6 7 " + data.length + " 0 9", Arrays.copyOf(data, 9)); // the first chunk sent again
    // The second half starts at offset 9. The file is awaited at exactly 18 bytes and must equal
    // data byte for byte, even though the first chunk came twice.
    bob.sendLine("RBIN 7 7 " + data.length + " 9 9", Arrays.copyOfRange(data, 9, 18));
    File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/cn.syvilor.messenger/Received_files/report.txt");
    // The file is saved under Received_files on external storage with the offered name,
    // report.txt.
    AppHost.waitUntil(() -> saved.length() == data.length, 20000);
    assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    AppHost.waitUntil(() -> bob.line("AOT 4 0") != null, 10000);
    assertEquals(saved.getPath(), FileTest.open(a).getData().getPath());
    bob.close();
  }

  /** The percentage in the bar of the transfer bubble under way (the one with Cancel), or -1. */
  private static int progress(ConversationActivity a) {
    // Locates the bar as a direct child of the Cancel button's parent view, the bubble of the
    // transfer under way.
    Button cancel = FileTest.button(a, R.string.cancel);
    ViewGroup bubble = cancel == null ? null : (ViewGroup) cancel.getParent();
    for (int i = 0; bubble != null && i < bubble.getChildCount(); i++) {
      if (bubble.getChildAt(i) instanceof ProgressBar) {
        return ((ProgressBar) bubble.getChildAt(i)).getProgress();
      }
    }
    return -1;
  }
}
