package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import cn.syvilor.messenger.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: carol adds bob; bob's "added you" dialog offers add, which adds carol to his list. */
@RunWith(RobolectricTestRunner.class)
public class AddedYouTest {

  @Test
  public void incomingAddOffersAdd() throws Exception {
    MainActivity main = AppHost.logIn("bob@syvilor.cn", "bob12345");
    try (RawClient carol = new RawClient("carol@syvilor.cn", "carol123", 1)) {
      AppHost.waitUntil(() -> carol.got("AASI"), 10000);
      carol.send("RCC", "Carol", "bob@syvilor.cn");
      AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      AppHost.waitUntil(() -> AppHost.roster(main).toString().contains("carol@syvilor.cn"), 60000);
      assertTrue(AppHost.roster(main).toString().contains("carol@syvilor.cn"));
    }
  }
}
