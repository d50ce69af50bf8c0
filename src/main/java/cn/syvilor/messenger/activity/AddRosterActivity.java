/*
 * Screen for adding a contact: the user types an account name, picks a domain suffix from a
 * dialog, and submitting posts an add request through CoreControler. The shared static
 * CoreControler.addRosterState drives the UI. submitAccount sets it to 1 and calls onRestoreState,
 * which shows a translucent progress overlay. Calling onRestoreState with a non-null argument
 * resets it to 0, hides the overlay and brings the add button back. Each submit also schedules a
 * 20-second AddRosterRefreshTask, and onReady2 and onNotReady switch the screen between a dark and
 * a light colour scheme.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class AddRosterActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher
{
	
	/**
	 * Fixed suffix choices; the last entry is the localized 'other' label, which submitAccount
	 * never appends and which afterTextChanged selects once the user types an '@'.
	 */
	String[] domains = null;
	Button domainButton;
	private EditText accountEdit;
	private ImageButton addButton;
	private ImageButton backButton;
	private TextView titleText;

	/**
	 * onDestroy cancels both, so the timeout task cannot fire after the screen is gone.
	 */
	Timer timeoutTimer = null;
	TimerTask timeoutTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		this.activityMode = 2;
		super.onCreate(savedInstanceState);
		// Resets the shared static state to idle for this new screen.
		CoreControler.addRosterState = 0;
		setContentView(R.layout.addroster);

		domains = new String[] {"@hotmail.com", "@msn.com", "@live.com", 
			 				   "@live.cn", "@syvilor.cn", getString(R.string.domain_other)};
		domainButton = (Button) findViewById(R.id.show_domain);
		domainButton.setOnClickListener(this);
		accountEdit = (EditText) findViewById(R.id.account_edit);
		accountEdit.addTextChangedListener(this);
		addButton = (ImageButton) findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.TextView01);
		Intent in = getIntent();
		// A contact name passed in the 'contactstoadd' extra is filled in and submitted at once,
		// without waiting for the add button.
		if (in != null && in.getStringExtra("contactstoadd") != null){
			accountEdit.setText(in.getStringExtra("contactstoadd"));
			submitAccount();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after)
	{
		
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if(accountEdit.getText().toString().indexOf("@")!=-1)
		{
			domainButton.setHint("");
			domainButton.setText(domains[domains.length-1]);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.show_domain:
			String item = domainButton.getText().toString();
			int idx = 0;
			// Finds the current choice so the dialog opens on it; when the button text matches no
			// entry, for example while it is empty, index 0 is preselected.
			for(int i=0; i<domains.length; ++i)
			{
				if (item.equals(domains[i]))
				{
					idx = i;
				}
			}
			
			///域名选择
			dialog = new TitleDialogBuilder(this)
				.setTitleWithIcon(getString(R.string.choose_domain), R.drawable.pop_icon_choose)
				.setSingleChoiceItems(domains, idx, new RosterDomainSelectClickListener(this))
				.show();
			break;
		case R.id.add_button:
			submitAccount();
			break;
		case R.id.back_button:
			finish();
		}
	}

	private void submitAccount()
	{
		String account = accountEdit.getText().toString();
		// Empty input and input containing a space are both rejected by posting event 10 with an
		// empty first item, a message and 0; neither sends a request.
		if (account.length() == 0)
		{
			StringList data = new StringList();
			data.items.add("");
			data.items.add(CoreControler.instance.getApplicationContext().getString(R.string.add_roster_friend));
			data.items.add(Integer.valueOf(0));
			CoreControler.instance.postEvent(10, data);
		}
		else
		{
			if (account.contains(" "))
			{
				StringList error = new StringList();
				error.items.add("");
				error.items.add(CoreControler.instance.getApplicationContext().getString(
						R.string.add_roster_error));
				error.items.add(Integer.valueOf(0));
				CoreControler.instance.postEvent(10, error);
			}
			else
			{
				String domain = "";
				if (!domainButton.getHint().equals(""))
				{
					domain = domainButton.getHint().toString();
				}
				else
				{
					domain = domainButton.getText().toString().trim();
				}
				if (!domain.equals(this.getString(R.string.domain_other)))
				{
					account = account + domain;
				}

				// 发送添加好友。
				addButton.setVisibility(View.INVISIBLE);
				// The add button stays hidden until onRestoreState gets a non-null argument; the
				// request is posted as event 6 carrying the full address and 'add'.
				CoreControler.instance.postEvent(
						6, new Object[] {
								account, "add" });
				CoreControler.addRosterState = 1;
				CoreControler.chatController.setEnabled(false);
				
				// Replaces any earlier timeout, so repeated submits leave a single 20-second task
				// pending.
				if(timeoutTimer!=null){
					timeoutTimer.cancel();
				}
				this.timeoutTimer = new Timer();
				if(this.timeoutTask!=null){
					this.timeoutTask.cancel();
				}
				this.timeoutTask = new AddRosterRefreshTask(this);
				this.timeoutTimer.schedule(timeoutTask, 20000L);
				
				domainButton.setVisibility(View.VISIBLE);
				// With the state just set to 1, this shows the progress overlay.
				onRestoreState(null);
			}
		}
	}

	@Override
	public final String getActivityName()
	{
		return ACTIVITY_NAME;
	}
	public static String ACTIVITY_NAME = "cn.syvilor.messenger.activity.AddRosterActivity";
	Handler handler2 = new AddRosterHandler(this);
	@Override
	public final void onRestoreState(Object bundle)
	{
		// A non-null argument ends an add attempt: the button returns and the state falls back to
		// 0, which the switch below turns into hiding the overlay.
		if (bundle != null)
		{
			this.addButton.setVisibility(View.VISIBLE);
			CoreControler.addRosterState = 0;
		}
		switch (CoreControler.addRosterState)
		{
		case 1:
			View loadingbar = findViewById(R.id.updateView);
			// An alpha of 100 out of 255 keeps the form visible beneath the overlay.
			loadingbar.getBackground().setAlpha(100);
			loadingbar.setVisibility(View.VISIBLE);
			View barv = findViewById(R.id.progress);
			if (!barv.isShown())
				barv.setVisibility(View.VISIBLE);
			String text = getString(R.string.friendadding);
			((TextView) findViewById(R.id.progresstext)).setText(text);
			break;
		case 0:
			hideUpdateView();
		}
	}

	public final void hideUpdateView()
	{
		View updateView = findViewById(R.id.updateView);
		updateView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(this.timeoutTimer!=null){
			this.timeoutTimer.cancel();
		}
		if(this.timeoutTask!=null){
			this.timeoutTask.cancel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch that reaches the activity hides the soft keyboard for the account field before
		// normal handling.
		InputMethodManager m = (InputMethodManager) getSystemService("input_method");
		if (m.isActive())
			m.hideSoftInputFromWindow(accountEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}
	
	/**
	 * Applies the dark scheme: white text, night backgrounds and the cover view shown; onNotReady
	 * undoes each of these changes.
	 */
	@Override
	public final void onReady2()
	{
		super.onReady2();

		//先改变各个组件的背景和图片

		this.accountEdit.setTextColor(Color.WHITE);
		this.domainButton.setTextColor(Color.WHITE);
		
		((TextView)findViewById(R.id.account_edit)).setBackgroundResource(R.drawable.edittext_style_night);
		((TextView)findViewById(R.id.show_domain)).setBackgroundResource(R.drawable.edittext_style_night);
		findViewById(R.id.up).setBackgroundColor(Color.BLACK);
		findViewById(R.id.rost_bg).setBackgroundColor(Color.BLACK);
		
		findViewById(R.id.NightCover_addRoster).setVisibility(View.VISIBLE);
		
		titleText.setTextColor(Color.WHITE);
	}
	
	@Override
	public final void onNotReady()
	{
		super.onNotReady();

		//先改变各个组件的背景和图片
		this.accountEdit.setTextColor(Color.BLACK);
		this.domainButton.setTextColor(Color.BLACK);
		
		((TextView)findViewById(R.id.account_edit)).setBackgroundResource(R.drawable.edittext_style);
		((TextView)findViewById(R.id.show_domain)).setBackgroundResource(R.drawable.edittext_style);
		findViewById(R.id.up).setBackgroundResource(R.drawable.title);
		findViewById(R.id.rost_bg).setBackgroundColor(Color.WHITE);
		
		findViewById(R.id.NightCover_addRoster).setVisibility(View.GONE);
		
		titleText.setTextColor(Color.BLACK);
	}
}
