package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ContactGroup;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOfferTest {
  /** Bob offers a file: accepting downloads it into Received_files; declining tells the stand-in. */
  @Test
  public void receiveFile() throws Exception {
    ConversationActivity a = FileTest.chatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    MccpPeer bob = new MccpPeer("bob@syvilor.cn", "bob12345");
    bob.send("ROI 2 " + chat.getGroupId() + " first.txt 5");
    AppHost.waitUntil(() -> FileTest.button(a, R.string.dialog_str_refuse) != null, 20000);
    FileTest.button(a, R.string.dialog_str_refuse).performClick();
    AppHost.waitUntil(() -> bob.line("AOI 2 ") != null, 20000);
    assertEquals("AOI 2 0 0", bob.line("AOI 2 ").substring(0, 9));

    byte[] data = "line one\nline two\n".getBytes("UTF-8");
    bob.send("ROI 3 " + chat.getGroupId() + " report.txt " + data.length);
    AppHost.waitUntil(() -> FileTest.button(a, R.string.text_trans_accept) != null, 20000);
    FileTest.button(a, R.string.text_trans_accept).performClick();
    AppHost.waitUntil(() -> bob.line("AOI 3 ") != null, 30000);
    String[] aoi = bob.line("AOI 3 ").split(" ");
    assertEquals("1", aoi[3]);
    bob.send("ROT 4 " + aoi[4] + " " + aoi[5] + " " + data.length + " 7");
    bob.send("RBIN 5 7 " + data.length + " 0 " + data.length, data);
    File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/cn.syvilor.messenger/Received_files/report.txt");
    AppHost.waitUntil(() -> saved.length() == data.length, 20000);
    assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    AppHost.waitUntil(() -> bob.line("AOT 4 0") != null, 10000);
    assertEquals(saved.getPath(), FileTest.open(a).getData().getPath());
    bob.close();
  }
}
