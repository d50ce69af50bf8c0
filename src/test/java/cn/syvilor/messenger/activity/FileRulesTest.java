/*
 * Opens bob's chat and hands files to the picker through FileTest.pick, which gives the result
 * intent or null when the pick is refused. Files are created on external storage at a set length
 * without writing any content. They are then tried in turn against the size limit, the .exe rule,
 * an unreadable path and a file of exactly the limit.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
  /**
   * setLength makes the file exactly size bytes long, for example 2000001 for one byte over the
   * limit.
   */
  private static File file(String name, long size) throws Exception {
    File f = new File(Environment.getExternalStorageDirectory(), name);
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      raf.setLength(size);
    }
    return f;
  }

  /**
   * The picker refuses files over 2,000,000 bytes, .exe files (with a warning that says so) and
   * unreadable files (shown as their path over an empty list); exactly 2,000,000 bytes passes.
   */
  @Test
  public void sizeAndTypeRules() throws Exception {
    ConversationActivity a = FileTest.chatWithBob();
    // One byte over 2,000,000 is refused with the exceed_cap toast.
    assertNull(FileTest.pick(a, file("big.bin", 2000001)));
    assertEquals(a.getString(R.string.exceed_cap), ShadowToast.getTextOfLatestToast());
    assertNull(FileTest.pick(a, file("setup.exe", 10)));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(".exe"));
    File gone = new File(Environment.getExternalStorageDirectory(), "gone.txt");
    // A symbolic link to a file that does not exist has a path but cannot be read.
    Files.createSymbolicLink(gone.toPath(), new File(gone.getParent(), "missing.txt").toPath());
    assertNull(FileTest.pick(a, gone));
    // After the refused pick, the picker stays current, showing the link's path over an empty file
    // list.
    LocalFileActivity picker = (LocalFileActivity) CoreControler.currentActivity();
    assertEquals(gone.getPath(), ((TextView) picker.findViewById(R.id.mPath)).getText().toString());
    assertEquals(0, ((ListView) picker.findViewById(R.id.locallist)).getAdapter().getCount());
    Intent ok = FileTest.pick(a, file("limit.bin", 2000000));
    assertNotNull(ok);
    // The accepted intent reports the size as a long extra, here exactly 2000000, the largest size
    // allowed.
    assertEquals(2000000L, ok.getLongExtra("size", 0));
  }
}
