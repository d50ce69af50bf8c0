/*
 * Settings screen that binds six check boxes to the logged-in account in CoreControler.account and
 * to shared CoreControler state. onCreate reads the account's flags into the boxes and into
 * matching boolean fields. Each click in onClick writes the new state straight back to the
 * account. goBack then passes the collected values to clientInfo, fires core events and saves
 * night mode before leaving. onReady2 and onNotReady switch the screen between dark and light
 * palettes, and the night-mode box calls them directly so the change shows at once.
 */
package cn.syvilor.messenger.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.ClientInfo;
import cn.syvilor.messenger.model.UserAccount;

public class SettingsActivity extends BaseActivity implements
		View.OnClickListener {
	public static String className = "cn.syvilor.messenger.activity.SettingsActivity";
	/**
	 * The fields mirror the boxes and default to false. onCreate raises them only when the account
	 * flag says so, and goBack reads updateProfileOn and updateIconOn rather than the boxes.
	 */
	private boolean onlineOnly;
	private boolean newsRinging;
	/**
	 * Stored inverted to its box: a ticked upline box leaves this false.
	 */
	private boolean uplineRinging;
	private boolean updateProfileOn;
	private boolean updateIconOn;

	private CheckBox updateIconBox;
	private CheckBox updateProfileBox;
	private CheckBox onlineOnlyBox;
	private CheckBox uplineRingingBox;
	private CheckBox newsRingingBox;
	private CheckBox nightModeBox;

	/**
	 * Dark palette: shows the night cover and recolours background, bubble, title bar and every
	 * label. onNotReady resets exactly these views, so a view added here needs its day value there
	 * too.
	 */
	@Override
	public final void onReady2() {
		findViewById(R.id.nightcover_setting).setVisibility(
				View.VISIBLE);
		findViewById(R.id.setting_bubble).setBackgroundResource(
				R.drawable.reg_translucent_night);
		findViewById(R.id.setting_bg).setBackgroundColor(Color.rgb(58, 58, 58));
		findViewById(R.id.setting_title_bar).setBackgroundColor(Color.BLACK);
		((TextView) findViewById(R.id.settings_title)).setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.settings_update_icon_text))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.settings_update_profile_text))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.only_online_text))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.upline_ringing_text))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.news_ringning_text))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.nightmode_text)).setTextColor(Color.WHITE);
	}

	@Override
	public final void onNotReady() {
		findViewById(R.id.nightcover_setting).setVisibility(
				View.GONE);
		findViewById(R.id.setting_bubble).setBackgroundResource(
				R.drawable.reg_translucent);
		findViewById(R.id.setting_bg).setBackgroundResource(R.drawable.background);
		findViewById(R.id.setting_title_bar).setBackgroundResource(
				R.drawable.title);
		((TextView) findViewById(R.id.settings_title)).setTextColor(Color.BLACK);
		((TextView) findViewById(R.id.settings_update_icon_text))
				.setTextColor(Color.BLACK);
		((TextView) findViewById(R.id.settings_update_profile_text))
				.setTextColor(Color.BLACK);
		((TextView) findViewById(R.id.only_online_text))
				.setTextColor(Color.BLACK);
		((TextView) findViewById(R.id.upline_ringing_text))
				.setTextColor(Color.BLACK);
		((TextView) findViewById(R.id.news_ringning_text))
				.setTextColor(Color.BLACK);
		((TextView) findViewById(R.id.nightmode_text)).setTextColor(Color.BLACK);
	}

	@Override
	public final String getActivityName() {
		return className;
	}

	@Override
	public void onClick(View view) {
		UserAccount self = CoreControler.account;
		switch (view.getId()) {
		case R.id.settings_btn_back:
			goBack();
			break;
		case R.id.nightmode:
			// CompoundButton toggles before calling the click listener, so isChecked is already
			// the new state. The global flag changes here but is only written to preferences in
			// goBack.
			if (nightModeBox.isChecked()) {
				CoreControler.nightMode = true;
				onReady2();
			} else {
				CoreControler.nightMode = false;
				onNotReady();
			}
			break;
		case R.id.news_ringing:
			if (newsRingingBox.isChecked()) {
				newsRinging = true;
			} else {
				newsRinging = false;
			}
			self.setEnabled(newsRinging);
			break;
		case R.id.upline_ringing:
			// Ticking clears status flag 2 and unticking adds it, the reverse sense of the other
			// boxes.
			if (uplineRingingBox.isChecked()) {
				uplineRinging = false;
				self.clearStatusFlags(2);
			} else {
				uplineRinging = true;
				self.addStatusFlags(2);
			}

			break;
		case R.id.only_online:
			// Ticking saves the current sortType before forcing type 1, and unticking restores the
			// saved value. For example, sortType 3 becomes 1 on tick, with lastSortType 3, and
			// returns to 3 on untick; both branches set listDirty.
			if (onlineOnlyBox.isChecked()) {
				onlineOnly = true;
				CoreControler.lastSortType = CoreControler.sortType;
				CoreControler.sortType = 1;
				CoreControler.listDirty = true;
			} else {
				onlineOnly = false;
				CoreControler.sortType = CoreControler.lastSortType;
				CoreControler.listDirty = true;
			}
			self.setPinned(onlineOnly);
			break;
		case R.id.settings_update_profile:
			if (updateProfileBox.isChecked()) {
				updateProfileOn = true;
			} else {
				updateProfileOn = false;
			}
			self.setStarred(updateProfileOn);
			break;
		case R.id.settings_update_icon:
			if (updateIconBox.isChecked()) {
				updateIconOn = true;
			} else {
				updateIconOn = false;
			}
			// The account keeps the opposite sense, so a ticked icon box clears hidden.
			self.setHidden(!updateIconOn);
			break;
		}
	}

	/**
	 * Publishes the session's choices on leaving. The capability call passes updateProfileOn in
	 * first and third place. sortOrder takes the current sort key, and event 10 carries that key
	 * with the client status. Hidden and starred are re-applied from the fields between events 0
	 * and 7. Night mode is committed under "isNightMode" in "msn_debug", the key
	 * SplashActivity.loadSettings reads on the next start; super.goBack runs last.
	 */
	@Override
	public final void goBack() {
		UserAccount self = CoreControler.account;
		ClientInfo clientInfo = CoreControler.clientInfo;
		clientInfo.setCapabilities(updateProfileOn, updateIconOn,
				updateProfileOn);
		CoreControler.account.sortOrder = CoreControler.account.getSortKey();
		CoreControler.instance.dispatchEvent(10, new Object[] {Integer.valueOf(CoreControler.account.getSortKey()),Integer.valueOf(clientInfo.getStatus())});
		CoreControler.instance.onEventReceived(0, null);
		self.setHidden(!updateIconOn); 
		self.setStarred(updateProfileOn); 
		CoreControler.instance.onEventReceived(7, null);
		SharedPreferences settings = CoreControler.getContext()
				.getSharedPreferences("msn_debug", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isNightMode", CoreControler.nightMode);
		editor.commit();
		super.goBack();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// Assigned before the base onCreate, so the value is already in place during that call.
		activityMode = 2;
		super.onCreate(icicle);
		setContentView(R.layout.settings);
		UserAccount self = CoreControler.account;
		// Same view as updateIconBox, read as a TextView. Paint.setFlags replaces the whole flag
		// set with the underline flag alone.
		TextView setIcons = (TextView) this
				.findViewById(R.id.settings_update_icon);
		setIcons.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ImageButton backButton = (ImageButton) this
				.findViewById(R.id.settings_btn_back);
		backButton.setOnClickListener(this);
		updateIconBox = (CheckBox) this.findViewById(R.id.settings_update_icon);
		updateIconBox.setOnClickListener(this);
		updateProfileBox = (CheckBox) this
				.findViewById(R.id.settings_update_profile);
		updateProfileBox.setOnClickListener(this);
		onlineOnlyBox = (CheckBox) this.findViewById(R.id.only_online);
		onlineOnlyBox.setOnClickListener(this);
		newsRingingBox = (CheckBox) this.findViewById(R.id.news_ringing);
		newsRingingBox.setOnClickListener(this);
		uplineRingingBox = (CheckBox) this.findViewById(R.id.upline_ringing);
		uplineRingingBox.setOnClickListener(this);
		nightModeBox = (CheckBox) this.findViewById(R.id.nightmode);
		nightModeBox.setOnClickListener(this);
		if (!self.isHidden()) { // isHidden is the "no head updates" flag: ticked means pictures update
			updateIconBox.setChecked(true);
			updateIconOn = true;
		}
		if (self.isStarred()) {
			updateProfileBox.setChecked(true);
			updateProfileOn = true;
		}
		if (self.isPinned()) {
			onlineOnlyBox.setChecked(true);
			onlineOnly = true;
		} 
		// Ticked when the account is not away; uplineRinging stays false either way, since only a
		// click that unticks the box raises it.
		if (!self.isAway()) {
			uplineRingingBox.setChecked(true);
			uplineRinging = false;
		}
		if (self.isEnabled()) {
			newsRingingBox.setChecked(true);
			newsRinging = true;
		}
		// Only ticks the box; the night palette is not applied by this method.
		if (CoreControler.nightMode) {
			nightModeBox.setChecked(true);
		}
	}
}
