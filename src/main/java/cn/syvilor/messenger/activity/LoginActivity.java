/*
 * The login screen loads stored accounts from ChatDatabase, uses them to fill the account
 * drop-down and to pre-fill a remembered account, and checks the typed name and password. A valid
 * login builds or reuses a UserAccount, stores it in CoreControler.account and queues a delayed
 * message to loginHandler. Results come back through onRestoreState, which records the account,
 * dismisses the progress dialog and switches MainActivity to tab 0. onReady2 and onNotReady switch
 * the form between white-on-dark and black-on-light styling. The static accountEdit, passwordEdit
 * and domainButton let other classes reach the current form, so onCreate must run before they are
 * used.
 */
package cn.syvilor.messenger.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.core.ApplicationManager;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.service.ChatDatabase;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	/**
	 * Filled in onCreate. Its order matters because the domain dialog in onClick turns the button
	 * text into an index of this array.
	 */
	String[] domains;
	String defaultDomain;
	/**
	 * Stays null until onCreate or loadAccounts fills it. doLogin and onRestoreState call size()
	 * on it without a null check.
	 */
	ArrayList<UserAccount> accounts = null;
	private String[] accountNames = null;
	public static EditText accountEdit;
	public static EditText passwordEdit;
	AutoCompleteTextView accountAutoComplete;
	Button loginButton;
	public static Button domainButton;
	ImageView iconView;
	CheckBox autoLoginCheck;
	CheckBox rememberCheck;
	CheckBox visibleCheck;
	CheckBox onlineCheck;
	/**
	 * The same string is posted as the title by sendLoginMessage and returned by getActivityName,
	 * so both identify this screen by that exact text.
	 */
	public static String className = "cn.syvilor.messenger.activity.LoginAcvitity";
	public ProgressDialog progressDialog;
	/**
	 * Static, so it survives between activity instances. When it is true, the next onResume runs
	 * doLogin once and clears it, and skips loadAccounts.
	 */
	static boolean loginPending = false;
	boolean domainSet;
	/**
	 * Set by doLogin with the domain already appended. onRestoreState compares the stored accounts
	 * against it to decide whether the login was for a new account.
	 */
	private String accountName;
	String password;

	/**
	 * Guards doLogin against re-entry. Every return path and the normal end of doLogin set it back
	 * to false.
	 */
	boolean loginInProgress;

	/**
	 * Clears the reconnect flag, then posts to CoreControler a StringList whose title is
	 * className, using action code 0.
	 */
	public static void sendLoginMessage() {
		CoreControler.reconnecting = false;
		StringList listItem = new StringList();
		listItem.title = className;
		CoreControler.instance.postAction(0, listItem);
	}

	/**
	 * Unchecks all four option boxes and empties the password. The account field is left as it is.
	 */
	void clearLoginOptions() {
		autoLoginCheck.setChecked(false);
		rememberCheck.setChecked(false);
		onlineCheck.setChecked(false);
		visibleCheck.setChecked(false);
		passwordEdit.setText(null);
	}

	/**
	 * The positive button hands this activity and the account name to
	 * RemoveNamedAccountClickListener. Cancel only closes the dialog.
	 */
	void showDeleteAccountDialog(String account) {
		new TitleDialogBuilder(this)
				.setTitleWithIcon(getString(R.string.dialog_title_prompt),
						R.drawable.pop_icon_about)
				.setMessage(R.string.del_account_prompt)
				.setPositiveButton(R.string.dialog_str_ensure,
						new RemoveNamedAccountClickListener(this, account))
				.setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Asks before deleting the stored account of a drop-down row.
	 */
	static void removeNamedAccount(LoginActivity activity, String account) {
		activity.showDeleteAccountDialog(account);
	}

	/**
	 * Dismisses the login progress dialog when the login screen is the current activity.
	 */
	public static void dismissProgressDialog() {
		BaseActivity current = ApplicationManager.currentActivity();
		// This method is static so it can be called without a reference to the activity. It does
		// nothing when another activity is current, or when the dialog is null or hidden.
		if (current instanceof LoginActivity) {
			ProgressDialog progress = ((LoginActivity) current).progressDialog;
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	}

	// Shows the stored head icon of the given account, or hides the icon view
	void showAccountIcon(String account) {
		UserAccount found = null;
		for (int i = 0, size = accounts.size(); i < size; ++i) {
			if (accounts.get(i).getAccountName().equals(account)) {
				found = accounts.get(i);
				break;
			}
		}
		if (found != null) {
			byte[] iconData = CoreControler.chatDatabase.loadSelfHeadIcon(account);
			if (iconData != null) {
				found.setHeadIcon(iconData);
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
			} else {
				// INVISIBLE rather than GONE, so the icon keeps its space in the layout.
				iconView.setVisibility(View.INVISIBLE);
			}
		} else {
			iconView.setVisibility(View.INVISIBLE);
		}
	}

	final void loadAccounts() {
		// Rebinds the ChatDatabase singleton before reading, so the query below uses this activity
		// as its context.
		CoreControler.chatDatabase = ChatDatabase.getInstance(this);
		accounts = CoreControler.chatDatabase.loadSelfAccounts();
		if (accounts != null && accounts.size() > 0) {
			accountNames = new String[accounts.size()];
			for (int i = 0, size = accounts.size(); i < size; ++i) {
				accountNames[i] = accounts.get(i).getAccountName();
			}
			// Replaces the plain ArrayAdapter set in onCreate. When there are no stored accounts,
			// the earlier adapter is left in place.
			AccountListAdapter adapter = new AccountListAdapter(this, this, accountNames);
			accountAutoComplete.setAdapter(adapter);
		}
		UserAccount contact = CoreControler.account;
		// The icon is only shown when there is a current account and the account field is not
		// empty. Unlike showAccountIcon, this method never hides the view, and it skips a byte
		// array that fails to decode.
		if (contact != null && accountAutoComplete.getText().length() != 0) {
			byte[] iconData = CoreControler.chatDatabase.loadSelfHeadIcon(contact.getAccountName());
			if (iconData != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
				if (bm != null) {
					iconView.setVisibility(View.VISIBLE);
					iconView.setBackgroundColor(Color.WHITE);
					iconView.setImageBitmap(bm);
				}
			}
		}
	}
	final void doLogin() {
		if (!loginInProgress) {
			// Resets the controller's session flags and sets the retry budget to 3 before any
			// checks run, so these are reset even when validation fails.
			CoreControler.loginCancelled = false;
			CoreControler.kickedOut = false;
			CoreControler.reconnecting = false;
			loginInProgress = true;
			CoreControler.loginFailed = false;
			CoreControler.retryCount = 3;
			accountName = accountEdit.getText().toString().trim();
			password = passwordEdit.getText().toString();
			String domainHint = domainButton.getHint().toString().trim();
			String domain = domainButton.getText().toString();
			boolean valid = false;
			// Checks run in order, and the first failure shows a toast and returns. The name is
			// trimmed before its length test (3 to 64), and the password is not trimmed. Example:
			// "ab" fails and clears the account field. "abc d" passes the length test but fails
			// the space check. A 5-character password fails the length test and the field is kept.
			if (accountName.length() < 3 || accountName.length() > 64) {
				Toast.makeText(this, R.string.register_username_input_error, Toast.LENGTH_LONG).show();
				loginInProgress = false;
				accountEdit.setText("");
				return;
			} else if(accountName.contains(" ")) {
				Toast.makeText(this, R.string.register_wrongname, Toast.LENGTH_LONG).show();
				accountEdit.setText("");
				loginInProgress = false;
				return;
			} else if (password.indexOf(" ") >= 0) {
				Toast.makeText(this, R.string.register_wrongpassword, Toast.LENGTH_LONG).show();
				passwordEdit.setText("");
				loginInProgress = false;
				return;
			} else if ((password.length() < 6 || password.length() > 16)) {
				Toast.makeText(this, R.string.register_password_input_error, Toast.LENGTH_LONG).show();
				loginInProgress = false;
				return;
			} else {
				valid = true;
			}
			if ("".equals(domain)) {
				accountName = accountName + domainHint;
			} else if (!domain.equals(defaultDomain)){
				// An "@" typed with a listed domain only clears valid. The contact below is
				// still built and stored in CoreControler.account; only the login request is
				// skipped.
				if (accountName.indexOf("@", 0) != -1) {
					Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
					valid = false;
				}
				accountName = accountName + domain;
			}
			UserAccount contact = null;
			int size = accounts.size();
			int index = -1;
			for (int i = 0; i < size; ++i) {
				UserAccount item = accounts.get(i);

				if (item.getAccountName().equals(accountName)) {
					index = i;
					break;
				}
			}
			// Names are matched exactly, domain included. A known account reuses its stored
			// UserAccount, so the setters below change that object in place.
			if (index == -1) {
				contact = new UserAccount();
				contact.init();
			} else {
				contact = accounts.get(index);
			}
			// All options are read from the check boxes at submit time, so changing a box after
			// submitting has no effect on this login.
			contact.setRemember(rememberCheck.isChecked());
			contact.setPassword(password);
			contact.setAccountName(accountName);
			contact.setAutoLogin(autoLoginCheck.isChecked());
			if (onlineCheck.isChecked()) {
				contact.setStatus(0x01);
			} else {
				contact.setDefaultStatus(0x0E);
			}
			// A checked visibleCheck gives type 0. onCreate maps type 0 back to a checked box.
			contact.setType((visibleCheck.isChecked()? 0 : 1));
			// Stored in milliseconds since the epoch.
			contact.setLastLoginTime(new Date().getTime());
			CoreControler.account = contact;
			// The request goes to loginHandler as what=1 after 500 ms, carrying "user" and "pwd".
			if (valid) {
				// The button stays disabled until onRestoreState reaches its fall-through path,
				// which re-enables it.
				loginButton.setEnabled(false);
				progressDialog = ProgressDialog.show(this, null, getString(R.string.login_wait),
						true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new ReenableLoginOnCancelListener(this));
				progressDialog.setOnKeyListener(new SearchKeyListener(this));
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("user", contact.getAccountName());
				bundle.putString("pwd", contact.getContactId());
				msg.setData(bundle);
				loginHandler.sendMessageDelayed(msg, 500);
			}
			// Cleared right after the message is queued, so the guard only covers this synchronous
			// body. While the dialog is up, the disabled button is what blocks a second tap.
			loginInProgress = false;
		}
	}
	private void openRegister() {
		// Notifies CoreControler with object code 12 and no payload, then sets the inherited
		// finishing flag before starting RegisterActivity.
		CoreControler.instance.onObjectReceived(12, null);
		Intent intent = new Intent(this, RegisterActivity.class);
		finishing = true;
		this.startActivity(intent);
	}
	/**
	 * Created during construction with this activity, so it exists before doLogin can queue its
	 * delayed message.
	 */
	Handler loginHandler = new LoginHandler(this);

	@Override
	public final void onReady2() {
		// super runs first, then every field, label, check box and button of the login layout is
		// switched to white text and the night drawables.
		super.onReady2();
		((EditText) this.findViewById(R.id.account_edit)).setTextColor(Color.WHITE);
		((EditText) this.findViewById(R.id.password_edit)).setTextColor(Color.WHITE);
		((Button) this.findViewById(R.id.show_domain)).setTextColor(Color.WHITE);
		// Only the title bar is checked for null, because it is styled only when the inflated
		// layout contains it.
		if(this.findViewById(R.id.login_titlebar)!=null) this.findViewById(R.id.login_titlebar).setBackgroundResource(R.drawable.login_title_night);
		this.findViewById(R.id.linearLayout1).setBackgroundResource(R.drawable.loadingbg1_night);
		((CheckBox)this.findViewById(R.id.login_remember)).setTextColor(Color.WHITE);
		((CheckBox)this.findViewById(R.id.login_quite)).setTextColor(Color.WHITE);
		((CheckBox)this.findViewById(R.id.auto_login)).setTextColor(Color.WHITE);
		((CheckBox)this.findViewById(R.id.login_visible)).setTextColor(Color.WHITE);
		((TextView)this.findViewById(R.id.password_view)).setTextColor(Color.WHITE);
		((TextView)this.findViewById(R.id.account_view)).setTextColor(Color.WHITE);
		this.findViewById(R.id.BtnRegister).setBackgroundResource(R.drawable.btn2_style_night);
		this.findViewById(R.id.BtnLogin).setBackgroundResource(R.drawable.btn2_style_night);
		
		((Button)this.findViewById(R.id.BtnRegister)).setTextColor(Color.WHITE);
		((Button)this.findViewById(R.id.BtnLogin)).setTextColor(Color.WHITE);
		
		((AutoCompleteTextView) this.findViewById(R.id.account_edit)).setTextColor(Color.WHITE);
		((TextView) this.findViewById(R.id.show_domain)).setTextColor(Color.WHITE);
		((TextView) this.findViewById(R.id.password_edit)).setTextColor(Color.WHITE);
		
		this.findViewById(R.id.account_edit).setBackgroundResource(R.drawable.edittext_style_night);
		this.findViewById(R.id.show_domain).setBackgroundResource(R.drawable.edittext_style_night);
		this.findViewById(R.id.password_edit).setBackgroundResource(R.drawable.edittext_style_night);
	}
	@Override
	protected void onCreate(Bundle icicle) {
		// Set before super.onCreate, so the value is already in place when BaseActivity.onCreate
		// runs.
		activityMode = 1;
		super.onCreate(icicle);
		setContentView(R.layout.login);
		// Index 5 is the "other" entry. It equals defaultDomain, which doLogin compares against, and
		// onCreate picks it by index.
		domains = new String[] { "@hotmail.com", "@msn.com", "@live.com", "@live.cn", "@syvilor.cn",
				getString(R.string.domain_other) };
		// The same localized string as the last entry of domains, so the equality test in doLogin
		// matches when that entry is chosen.
		defaultDomain = getString(R.string.domain_other);
		// A fresh login screen always starts logged out, and with no login in progress.
		CoreControler.loggedIn = false;
		loginInProgress = false;
		// Any exception is logged and leaves accounts null, which skips the adapter and the item
		// listener below.
		try {
			accounts = CoreControler.chatDatabase.loadSelfAccounts();
		} catch (Exception ex) {
			DebugLog.logException(ex);
		}
		accountAutoComplete = (AutoCompleteTextView) findViewById(R.id.account_edit);
		if (accounts != null) {
			accountNames = new String[accounts.size()];
			for (int i = 0, size = accounts.size(); i < size; ++i) {
				accountNames[i] = accounts.get(i).getAccountName();
			}
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.login_text_item, R.id.login_names, accountNames);
			accountAutoComplete.setAdapter(adapter);
			accountAutoComplete.setOnItemClickListener( new AccountItemClickListener(this));
		}
		autoLoginCheck = (CheckBox) findViewById(R.id.auto_login);
		rememberCheck = (CheckBox) findViewById(R.id.login_remember);
		visibleCheck = (CheckBox) findViewById(R.id.login_visible);
		onlineCheck = (CheckBox) findViewById(R.id.login_quite);
		iconView = (ImageView) findViewById(R.id.login_icon);
		rememberCheck.setOnClickListener(this);
		autoLoginCheck.setOnClickListener(this);
		domainButton = (Button) findViewById(R.id.show_domain);
		domainButton.setOnClickListener(this);
		domainButton.setOnFocusChangeListener(new DomainFocusChangeListener(this));
		accountAutoComplete.addTextChangedListener(this);
		// This is the same view as accountAutoComplete (R.id.account_edit), so both this
		// activity's empty TextWatcher and accountWatcher are attached to it.
		accountEdit = (EditText) findViewById(R.id.account_edit);
		// Touch focus is turned off for both fields here. Their touch listeners receive the
		// touches instead.
		accountEdit.setFocusableInTouchMode(false);
		accountEdit.setOnTouchListener( new AccountInputTouchListener(this));
		accountEdit.setOnFocusChangeListener(new AccountFocusChangeListener(this));
		accountEdit.addTextChangedListener(accountWatcher);
		accountEdit.setOnEditorActionListener(new PasswordEditorActionListener(this));
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		passwordEdit.setFocusableInTouchMode(false);
		passwordEdit.setOnTouchListener( new PasswordInputTouchListener(this));
		passwordEdit.addTextChangedListener(passwordWatcher);
		((Button)this.findViewById(R.id.BtnLogin)).setOnClickListener(this);
		((Button)this.findViewById(R.id.BtnRegister)).setOnClickListener(this);
		this.findViewById(R.id.BtnRegister).setOnClickListener(this);
		// setOnClickListener replaces the previous listener, so the repeated calls above leave
		// this activity as the only click listener of both buttons.
		loginButton = (Button)this.findViewById(R.id.BtnLogin);
		loginButton.setOnClickListener(this);
		// Created up front, so onRestoreState and onDestroy have a dialog even before doLogin
		// runs. doLogin replaces it with the dialog it shows.
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnKeyListener(new LoginKeyListener(this));
		UserAccount contact = CoreControler.account;
		if (contact != null && contact.isRemembered()) {
			rememberCheck.setChecked(true);
			String[] temp = contact.getAccountName().split("@");
			if (temp.length > 1 && (temp[1].toLowerCase().equals("hotmail.com")
					|| temp[1].toLowerCase().equals("msn.com")
					|| temp[1].toLowerCase().equals("syvilor.cn")
					|| temp[1].toLowerCase().equals("live.com")
					|| temp[1].toLowerCase().equals("live.cn")
					)) {
				domainButton.setText("@" + temp[1].toLowerCase());
				accountEdit.setText(temp[0] + " ");
			} else {
				// Any other host, or a name with no "@", shows the "other" entry, and the full
				// name is placed in the field.
				domainButton.setText(domains[5]);
				accountEdit.setText(contact.getAccountName() + " ");
			}
			if (contact.getType() == 0) {
				visibleCheck.setChecked(true);
			}
			if (contact.isOnline()) {
				onlineCheck.setChecked(true);
			} else {
				onlineCheck.setChecked(false);
			}
			// isLocal on the stored account decides whether auto-login is pre-checked.
			if (contact.isLocal()) {
				autoLoginCheck.setChecked(true);
			} else {
				autoLoginCheck.setChecked(false);
			}
			byte[] iconData = CoreControler.chatDatabase.loadSelfHeadIcon(contact.getAccountName());
			if (iconData != null) {
				contact.setHeadIcon(iconData);
				iconView.setVisibility(View.VISIBLE);
				iconView.setBackgroundColor(Color.WHITE);
				iconView.setImageBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
			}
			// Filled from getContactId, the same getter doLogin sends under "pwd".
			passwordEdit.setText(contact.getContactId());
		}
	}

	/**
	 * Field initializers run during construction, so these watchers hold this activity before
	 * onCreate attaches them.
	 */
	TextWatcher accountWatcher = new AccountChineseInputWatcher(this);
	TextWatcher passwordWatcher = new PasswordChineseInputWatcher(this);
	boolean inputChanged = false;

	@Override
	public final void onRestoreState(Object state) {
		// A null state, or a non-empty one whose first element is not "S_L_D", skips straight to
		// dismissing the dialog and re-enabling the button.
		Vector message = (Vector) state;
		if (message != null) {
			// An empty vector means the login attempt has finished. CoreControler.loginSucceeded
			// decides whether it worked.
			if (message.size() == 0) {
				boolean isNewAccount = true;
				for (int i = 0; i < accounts.size(); ++i) {
					UserAccount item = accounts.get(i);
					// Compared with the full name built by the last doLogin, domain included.
					if (item.getAccountName().equals(accountName)) {
						isNewAccount = false;
						break;
					}
				}
				DebugLog.logVerbose("loginactivity refresh() 1");
				if (CoreControler.loginSucceeded) {
					DebugLog.logVerbose("loginactivity refresh() 2");
					if (isNewAccount) {
						// A new account is also appended to the in-memory list, so the next
						// doLogin finds it and reuses that object.
						CoreControler.instance.postDataAction(6, null);
						accounts.add(CoreControler.account);
					} else {
						CoreControler.instance.postDataAction(7, null);
					}
					DebugLog.logVerbose("loginactivity refresh() 3");
				}
				DebugLog.logVerbose("loginactivity refresh() 4");
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (CoreControler.loginSucceeded) {
					((MainActivity) getParent()).selectTab(0);
					CoreControler.loggedIn = true;
				}
			} else if ("S_L_D".equals((String) message.get(0))) {
				progressDialog.setMessage(getString(R.string.login_wait));
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new ReenableLoginOnDismissListener(this));
				progressDialog.show();
				return;
			}
		}
		// Reached for null and unrecognized states, and also after the empty-vector branch.
		progressDialog.dismiss();
		loginButton.setEnabled(true);
	}

	/**
	 * These three TextWatcher methods are empty. The activity is registered as a watcher in
	 * onCreate, but only accountWatcher and passwordWatcher act on input.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public final void onNotReady() {
		// Mirrors onReady2, restoring black text and the day drawables on the same views.
		super.onNotReady();

		//重新将文字设回默认的文字色
		((EditText) this.findViewById(R.id.account_edit)).setTextColor(Color.BLACK);
		((EditText) this.findViewById(R.id.password_edit)).setTextColor(Color.BLACK);
		((Button) this.findViewById(R.id.show_domain)).setTextColor(Color.BLACK);
		if(this.findViewById(R.id.login_titlebar)!=null) this.findViewById(R.id.login_titlebar).setBackgroundResource(R.drawable.login_title);
		this.findViewById(R.id.linearLayout1).setBackgroundResource(R.drawable.loadingbg1);
		((CheckBox)this.findViewById(R.id.login_remember)).setTextColor(Color.BLACK);
		((CheckBox)this.findViewById(R.id.login_quite)).setTextColor(Color.BLACK);
		((CheckBox)this.findViewById(R.id.auto_login)).setTextColor(Color.BLACK);
		((CheckBox)this.findViewById(R.id.login_visible)).setTextColor(Color.BLACK);
		((TextView)this.findViewById(R.id.password_view)).setTextColor(Color.BLACK);
		((TextView)this.findViewById(R.id.account_view)).setTextColor(Color.BLACK);
		this.findViewById(R.id.BtnRegister).setBackgroundResource(R.drawable.btn2_style);
		this.findViewById(R.id.BtnLogin).setBackgroundResource(R.drawable.btn2_style);
		
		((Button)this.findViewById(R.id.BtnRegister)).setTextColor(Color.BLACK);
		((Button)this.findViewById(R.id.BtnLogin)).setTextColor(Color.BLACK);
		
		this.findViewById(R.id.account_edit).setBackgroundResource(R.drawable.edittext_style);
		this.findViewById(R.id.show_domain).setBackgroundResource(R.drawable.edittext_style);
		this.findViewById(R.id.password_edit).setBackgroundResource(R.drawable.edittext_style);

	}
	
	@Override
	public final String getActivityName() {
		return className;
	}
	/**
	 * The IDs are offsets from Menu.FIRST, and offset 5 is not used. Items appear in the order
	 * they are added in onCreateOptionsMenu, not in ID order.
	 */
	final static int REGISTER_ID = Menu.FIRST;
	final static int VISITMSN_ID = Menu.FIRST + 1;
	final static int APN_ID = Menu.FIRST + 2;
	final static int DELETE_ID = Menu.FIRST + 3;
	final static int QUIT_ID = Menu.FIRST + 4;
	final static int ABOUT_ID = Menu.FIRST + 7;
	final static int HELP_ID = Menu.FIRST + 6;
	final static int FEEDBACK_ID = Menu.FIRST + 8;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The clear-accounts item is hidden while the account field is empty.
		if (accountEdit.getText().toString().length() == 0) {
			menu.findItem(DELETE_ID).setVisible(false);
		} else {
			menu.findItem(DELETE_ID).setVisible(true);
		}
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, REGISTER_ID, 0, R.string.register_account).setIcon(R.drawable.login_menu_reg);
		menu.add(0, VISITMSN_ID, 0, R.string.recommend_page_title).setIcon(
				R.drawable.login_menu_recommend);
		menu.add(0, APN_ID, 0, R.string.access_points).setIcon(R.drawable.login_menu_apn);
		menu.add(0, DELETE_ID, 0, R.string.clear_accounts).setIcon(R.drawable.login_menu_clear);
		menu.add(0, QUIT_ID, 0, R.string.exit).setIcon(R.drawable.login_menu_exit);
		menu.add(0, ABOUT_ID, 0, R.string.about).setIcon(R.drawable.about);
		menu.add(0, HELP_ID, 0, R.string.help);
		menu.add(0, FEEDBACK_ID, 0, R.string.feedback);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case DELETE_ID: {
				new TitleDialogBuilder(this)
						.setTitleWithIcon(getString(R.string.dialog_title_prompt),
								R.drawable.pop_icon_about)
						.setMessage(R.string.del_account_prompt)
						.setPositiveButton(R.string.dialog_str_ensure,
								new RemoveAccountClickListener(this))
						.setNegativeButton(R.string.cancel, null).create().show();
				break;
			}
			case QUIT_ID: {
				// Which parent dialog opens depends on whether the controller reports its service
				// as running.
				if (CoreControler.serviceRunning) {
					getParent().showDialog(1);
				} else {
					getParent().showDialog(3);
				}
				break;
			}
			case HELP_ID: {
				new TitleDialogBuilder(this).setTitleWithIcon(getString(R.string.help),
						R.drawable.dialog_title_is).setMessage(R.string.help_details).setPositiveButton(
						R.string.dialog_str_ensure, null).create().show();
				break;
			}
			case ABOUT_ID: {
				// A fixed text suffix is appended to the localized about text.
				String about = getString(R.string.about_details) + "7.1.0.12.201c";
				new TitleDialogBuilder(this).setTitleWithIcon(getString(R.string.about),
						R.drawable.pop_icon_about).setMessage(about).setPositiveButton(
						R.string.dialog_str_ensure, null).create().show();
				break;
			}
			case APN_ID: {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				break;
			}
			case VISITMSN_ID: {
				// Opens an SMS composer with no recipient and the localized recommendation text as
				// the body.
				Uri uri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", getString(R.string.recommend_message));
				startActivity(it);
				break;
			}
			case REGISTER_ID: {
				openRegister();
				break;
			}
			case FEEDBACK_ID: {
				MainActivity appHome = (MainActivity)getParent();
				// The URL is set before the tab is selected, so WebInfoActivity finds it when the
				// tab opens.
				WebInfoActivity.pendingUrl = "http://feedback.example/3g/feedback.html";
				appHome.selectTab( 2 );

				break;
			}
		}
		return true;
	}

	public void onClick(View v) {
		// Any click hides the soft keyboard for both fields before the switch runs.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		switch (v.getId()) {
		case R.id.BtnLogin:
			DebugLog.logVerbose("loginactivity login() 1");
			// Until the terms are accepted, a click on the login button shows the terms dialog,
			// and doLogin is not called from this branch.
			if (!CoreControler.hasAcceptTOU) {
				dialog = new TitleDialogBuilder(this, false).setTitleWithIcon(getString(R.string.register_look_provision), R.drawable.pop_icon_terms).setMessage(R.string.register_provision).setPositiveButton(
			            R.string.text_trans_accept, new AcceptTermsClickListener(this)).setNegativeButton(R.string.dialog_str_refuse, new DeclineTermsClickListener(this)).create();
			    dialog.show();
			} else {
				doLogin();
			}
			DebugLog.logVerbose("loginactivity login() 2");
			break;
		case R.id.login_remember:
			if (rememberCheck.isChecked()) {
				new TitleDialogBuilder(this).setTitleWithIcon(getString(R.string.dialog_title_prompt),
						R.drawable.pop_icon_about).setMessage(R.string.dialog_remember).setPositiveButton(R.string.dialog_str_ensure, null).create().show();
			} else {
				// Unchecking remember also unchecks auto-login, because auto-login without
				// remember is not allowed. The rule is kept in both directions: checking
				// auto-login at 595 checks remember.
				autoLoginCheck.setChecked(false);
			}
			break;
		case R.id.auto_login:
			if (autoLoginCheck.isChecked()) {
				rememberCheck.setChecked(true);
				new TitleDialogBuilder(this).setTitleWithIcon(getString(R.string.dialog_title_prompt),
						R.drawable.pop_icon_about).setMessage(R.string.dialog_autoLogin).setPositiveButton(R.string.dialog_str_ensure, null).create().show();
			} else {
				// When auto-login is unchecked, it is turned off on the current account and that
				// account is saved through data action 7.
				if (CoreControler.account != null) {
					CoreControler.account.setAutoLogin(false);
					CoreControler.instance.postDataAction(7, null);
				}
			}
			break;
		case R.id.show_domain:
			String temp = domainButton.getText().toString();
			int selected = 0;
			// The loop keeps the last match. When the button text matches no entry, for example an
			// empty text, index 0 is preselected.
			for (int i = 0; i < domains.length; i++) {
				if (temp.equals(domains[i])) {
					selected = i;
				}
			}
			new TitleDialogBuilder(this).setTitleWithIcon(getString(R.string.choose_domain),
					R.drawable.pop_icon_choose).setSingleChoiceItems(domains, selected,
					new DomainSelectClickListener(this)).show();
			break;
		case R.id.BtnRegister:
			openRegister();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so its window is not left attached to the destroyed activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		// With no parent, the screen runs outside the tab host. It then cancels notifications 0
		// and 1 and resumes the controller itself.
		if ( getParent() == null ) {
			if ( CoreControler.instance.notification != null ) {
				CoreControler.instance.notificationManager.cancel(0);
				CoreControler.instance.notificationManager.cancel(1);
			}
			CoreControler.instance.resume();
		}
		// A pending login replaces the account reload, so the list is not refreshed on that
		// resume.
		if (!loginPending) {
			loadAccounts();
		} else {
			loginPending = false;
			doLogin();
		}
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Touches that reach the activity itself, outside the fields, close the keyboard when an
		// input method is active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(accountEdit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}
}
