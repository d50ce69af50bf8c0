/*
 * Deletes system notices from NotificationActivity, each only after the confirm dialog. The first
 * attempt uses a real long press made of touch events; the next two call the long-click listener
 * directly; the delete button then clears everything. Negative answers keep all three notices, and
 * a positive one removes only the row that was pressed.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: deleting system notices, one or all, each after its confirm. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDeleteTest {

  @Test
  public void deleteRemovesOneOrAllAfterTheConfirm() {
    MainActivity main = AppHost.logIn("alice@syvilor.cn", "alice123");
    NotificationActivity notices = NotificationTest.openNotices(main, "First", "Second", "Third");
    ListView list = (ListView) notices.findViewById(R.id.listView1);
    // a finger held on the second row: the long press alone answers, the row is not also tapped
    float y = list.getChildAt(1).getTop() + 5;
    long down = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
    HistoryTest.press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(3, list.getCount());
    assertFalse(notices.isFinishing());
    // Calls the listener for position 1 with a null view, so only the position matters.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
    HistoryTest.press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(3, list.getCount());
    list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
    HistoryTest.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(2, list.getCount());
    // Removing "Second" moves "Third" up to position 1.
    assertEquals("Third", ((cn.syvilor.messenger.model.ChatLine) list.getItemAtPosition(1)).getText());
    notices.findViewById(R.id.history_btn_del).performClick();
    HistoryTest.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, list.getCount());
  }
}
