/*
 * Checks the receiving side of voice clips: a peer announces a clip with RSV and delivers its
 * bytes with RBIN, the app acknowledges, stores the file under Received_files and adds a chat line
 * whose text is that file's path. The test then taps the clip's image to play it and uses the save
 * button to copy it through LocalFileActivity. Every step reads the chat's newest line, so the
 * order matters.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceClipTest {
  /** A clip from bob shows in the chat; tapping it plays it; "save" copies it under a new name. */
  @Test
  public void receiveVoice() throws Exception {
    ConversationActivity a = FileTest.chatWithBob();
    ContactGroup chat = (ContactGroup) CoreControler.contactMap.get("bob@syvilor.cn");
    Peer bob = new Peer("bob@syvilor.cn", "bob12345");
    byte[] clip = "#!AMR\n0123456789".getBytes("UTF-8");
    // The value 5 ends the RSV line and comes again in the RBIN line, which also gives the clip
    // length twice; the raw bytes follow as that line's payload.
    bob.sendLine("RSV 2 " + chat.getGroupId() + " " + clip.length + " 5");
    bob.sendLine("RBIN 3 5 " + clip.length + " 0 " + clip.length, clip);
    // The peer must receive ASV 2 0 in answer to RSV 2 before the chat line is read.
    AppHost.waitUntil(() -> bob.line("ASV 2 0") != null, 20000);
    AppHost.waitUntil(() -> ((ChatLine) chat.getMembers().get(chat.getMembers().size() - 1)).getLevel() == 32, 20000);
    File saved = new File(((ChatLine) chat.getMembers().get(chat.getMembers().size() - 1)).getText());
    assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/cn.syvilor.messenger/Received_files"), saved.getParentFile());
    assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));

    List<ShadowMediaPlayer> played = new ArrayList<>();
    // Installed before the tap: the provider gives every source a 1000 ms length so a shadow
    // player can be prepared and started, and the listener collects each player created.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
    AppHost.waitUntil(() -> FileTest.button(a, R.string.label_save) != null, 10000);
    LinearLayout bubble = (LinearLayout) FileTest.button(a, R.string.label_save).getParent();
    // The play image has no id, so every clickable ImageView beside the save button is clicked;
    // exactly one player must come of it.
    for (int i = 0; i < bubble.getChildCount(); i++) {
      if (bubble.getChildAt(i) instanceof ImageView && bubble.getChildAt(i).hasOnClickListeners()) {
        bubble.getChildAt(i).performClick();
      }
    }
    assertEquals(1, played.size());
    assertEquals(DataSource.toDataSource(saved.getPath()), played.get(0).getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

    FileTest.button(a, R.string.label_save).performClick();
    Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    LocalFileActivity picker = (LocalFileActivity) AppHost.start(save);
    ((EditText) picker.findViewById(R.id.savefile)).setText("kept");
    picker.findViewById(R.id.savebtn).performClick();
    // The picker writes to the storage root and adds .amr to the typed name "kept".
    assertArrayEquals(clip, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "kept.amr").toPath()));
    bob.close();
  }
}
