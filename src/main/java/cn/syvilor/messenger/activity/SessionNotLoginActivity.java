/*
 * Shows a message page in place of the session list, switching between a dark and a light look
 * through onReady2 and onNotReady. onResume swaps the text to the no-chats string once
 * CoreControler.loggedIn is set.
 */
package cn.syvilor.messenger.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

public class SessionNotLoginActivity extends BaseActivity {

    public static String className = "cn.syvilor.messenger.activity.SessionNotLoginActivity";

    private TextView notLoginView;

    @Override
    public final void onReady2() {
        super.onReady2();
        // Dark look: dark grey title bar, night icon, black background and white text. onNotReady
        // undoes each of these.
        findViewById(R.id.session_not_titlebar).setBackgroundColor(0xff2a2a2a);
        ((ImageView) findViewById(R.id.u1_img)).setImageResource(R.drawable.u1_night);
        findViewById(R.id.session_notlogin_bg).setBackgroundColor(Color.BLACK);
        notLoginView.setBackgroundColor(Color.BLACK);
        notLoginView.setTextColor(Color.WHITE);

    }

    @Override
    public final void onNotReady() {
        super.onNotReady();
        findViewById(R.id.session_not_titlebar).setBackgroundResource(R.drawable.login_title);
        ((ImageView) findViewById(R.id.u1_img)).setImageResource(R.drawable.u1);
        findViewById(R.id.session_notlogin_bg).setBackgroundResource(R.drawable.contacts_background);
        notLoginView.setBackgroundColor(Color.TRANSPARENT);
        notLoginView.setTextColor(Color.BLACK);
    }

    @Override
    public final String getActivityName() {
        return className;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityMode = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_not_login);

        notLoginView = (TextView) findViewById(R.id.notLoginTV);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so the menu has nothing to show.
        return true;
    }

    @Override
    protected void onResume() {
        // Checked on every resume, so the text changes once login completes; nothing here sets it
        // back.
        if (CoreControler.loggedIn) {
            TextView view = (TextView) findViewById(R.id.notLoginTV);
            view.setText(R.string.login_nochats);
        }
        super.onResume();

    }
}
