/*
 * Sends the app's imto links through the manifest's filter the way a tapped link arrives. A
 * contact in alice's roster opens its chat. An unknown id raises a dialog: its positive button
 * leads to AddRosterActivity with the id filled in, and its negative button starts nothing. In
 * every case the link's activity finishes itself.
 */
package cn.syvilor.messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import cn.syvilor.messenger.AppHost;
import cn.syvilor.messenger.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: imto://msn/<id> links, as Android hands them to imURLActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImUrlTest {

  /** The intent Android builds for a tapped link: ACTION_VIEW, resolved through the manifest's filter. */
  static Activity openLink(String link) {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    // The component comes from the manifest's intent filters, so the test fails if ACTION_VIEW
    // with CATEGORY_BROWSABLE no longer reaches an activity for this scheme.
    view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
    return AppHost.start(view);
  }

  @Test
  public void knownContactOpensItsChatAndAnUnknownOneIsOfferedForAdding() {
    AppHost.logIn("alice@syvilor.cn", "alice123");
    // The id in the link is percent-encoded, while the chat's CURR_CONTACTCID extra is expected in
    // decoded form.
    Activity link = openLink("imto://msn/bob%40syvilor.cn");
    assertTrue(link.isFinishing());
    Activity chat = AppHost.follow(5000);
    assertTrue(chat instanceof ConversationActivity);
    assertEquals("bob@syvilor.cn", chat.getIntent().getStringExtra("CURR_CONTACTCID"));

    // an unknown one is offered for adding (or refused)
    link = openLink("imto://msn/dave%40syvilor.cn");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    HistoryTest.press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(link.isFinishing());
    Activity add = AppHost.follow(5000);
    assertTrue(String.valueOf(add), add instanceof AddRosterActivity);
    assertEquals("dave@syvilor.cn", ((EditText) add.findViewById(R.id.account_edit)).getText().toString());
    // Waits until another dialog replaces the offer, so the add request's answer is on screen
    // before the next link opens; otherwise the next press could hit that answer instead of the
    // new offer.
    AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer, 20000); // the add's result shows first

    Activity refused = openLink("imto://msn/dave%40syvilor.cn");
    HistoryTest.press(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(refused.isFinishing());
    // After the refusal, no activity was started.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
