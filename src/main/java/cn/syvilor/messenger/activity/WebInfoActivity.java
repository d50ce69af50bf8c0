/*
 * In-app browser that opens the configured home page in a WebView with JavaScript, file access and
 * zoom controls on. Toolbar clicks in onClick and numbered options-menu items drive the same
 * history, reload, home and bookmark actions. onReady2 and onNotReady switch footer and page
 * backgrounds between night and day colours. Static fields carry URLs across screens: pendingUrl
 * is loaded on the next resume, and copiedUrl keeps the last address sent to the clipboard.
 */
package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.view.TitleDialogBuilder;

public class WebInfoActivity extends BaseActivity implements
		View.OnClickListener {

	public static String className = "cn.syvilor.messenger.activity.WebInfoActivity";

	/**
	 * Static, and re-read from preferences in every onCreate, so a changed home page applies on
	 * the next opening.
	 */
	private static String homeUrl = null;
	WebView webView;
	private Button homeButton;
	private Button markButton;
	private Button advanceButton;
	private Button retreatButton;
	Button cancelButton;
	Button refreshButton;
	private WebViewClient webViewClient = new WebInfoViewClient(this);
	private WebChromeClient chromeClient = new WebInfoChromeClient(this);
	
	/**
	 * onResume loads it when non-empty and onPause clears it, so a value lasts only until the next
	 * pause.
	 */
	public static String pendingUrl;
	public static String copiedUrl;

	public static void loadUrl(WebView webView, String url) {
		webView.loadUrl(url);
	}

	/**
	 * The items are save and check, in that array order; taps go to WebInfoDialogClickListener
	 * with this activity.
	 */
	private void showMarkDialog() {
		String[] dialogItem = { getString(R.string.save_mark),
				getString(R.string.check_mark) };

		new TitleDialogBuilder(WebInfoActivity.this)
				.setTitleWithIcon(getString(R.string.web_mark),
						R.drawable.pop_icon_choose)
				.setItems(dialogItem, new WebInfoDialogClickListener(this)).show();
	}

	@Override
	public final void onReady2() {
		findViewById(R.id.msn_bar_liner_foot).setBackgroundResource(
				R.drawable.toolbar);
		findViewById(R.id.webview_bg).setBackgroundColor(Color.BLACK);
		webView.setBackgroundColor(Color.BLACK);
	}

	@Override
	public final void onNotReady() {
		findViewById(R.id.msn_bar_liner_foot).setBackgroundResource(
				R.drawable.title);
		findViewById(R.id.webview_bg).setBackgroundColor(Color.WHITE);
		webView.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Reflects the WebView history only at the moment of the call.
	 */
	public final void updateNavButtons() {
		if (webView.canGoForward()) {
			advanceButton.setEnabled(true);
		} else {
			advanceButton.setEnabled(false);
		}
		if (webView.canGoBack()) {
			retreatButton.setEnabled(true);
		} else {
			retreatButton.setEnabled(false);
		}
	}

	@Override
	public final String getActivityName() {
		return className;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.icon_home:
			// A non-empty proxy host gets empty credentials stored for it before the home page
			// loads. The same check appears in onCreate and menu item 4.
			if (null != CoreControler.getNetworkMonitor().getProxyHost()
					&& !"".equals(CoreControler.getNetworkMonitor().getProxyHost()))
				webView.setHttpAuthUsernamePassword(CoreControler.getNetworkMonitor().getProxyHost(), "",
						"", "");
			webView.loadUrl(homeUrl);
			break;
		case R.id.icon_markpage:
			showMarkDialog();
			break;
		case R.id.icon_cancel:
			webView.stopLoading();
			break;
		case R.id.icon_refresh:
			webView.reload();
			break;
		case R.id.icon_retreat: {
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		}
		// Unlike retreat, which does nothing without history, advance shows a toast when no
		// forward page exists.
		case R.id.icon_advance: {
			if (webView.canGoForward()) {
				webView.goForward();
			} else {
				Toast.makeText(this, (R.string.to_latest_page),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		homeUrl = CoreControler.instance
				.getPref(AppConfig.homepageKey);
		// Assigned before the base onCreate, so it is in place during that call.
		activityMode = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msn_bar);
		webView = (WebView) findViewById(R.id.wv);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		homeButton = (Button) findViewById(R.id.icon_home);
		homeButton.setOnClickListener(this);
		markButton = (Button) findViewById(R.id.icon_markpage);
		markButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.icon_cancel);
		cancelButton.setOnClickListener(this);
		refreshButton = (Button) findViewById(R.id.icon_refresh);
		refreshButton.setOnClickListener(this);
		advanceButton = (Button) findViewById(R.id.icon_advance);
		advanceButton.setOnClickListener(this);
		retreatButton = (Button) findViewById(R.id.icon_retreat);
		retreatButton.setOnClickListener(this);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);

		if (null != CoreControler.getNetworkMonitor().getProxyHost()
				&& !"".equals(CoreControler.getNetworkMonitor().getProxyHost())) {
			WebView.enablePlatformNotifications();
			webView.setHttpAuthUsernamePassword(CoreControler.getNetworkMonitor().getProxyHost(), "",
					"", "");
		}
		webView.loadUrl(homeUrl);
		webView.setDownloadListener(new WebDownloadListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 6 are the case numbers in onOptionsItemSelected, so changing one means
		// changing both.
		menu.add(0, 1, 0, R.string.web_retreat).setIcon(R.drawable.retreat);
		menu.add(0, 2, 0, R.string.web_advance).setIcon(R.drawable.advance);
		menu.add(0, 3, 0, R.string.web_refresh).setIcon(R.drawable.refresh);
		menu.add(0, 4, 0, R.string.web_backhome).setIcon(R.drawable.home);
		menu.add(0, 5, 0, R.string.web_mark).setIcon(R.drawable.mark);
		menu.add(0, 6, 0, R.string.web_copy).setIcon(R.drawable.copy);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		Activity parent = this.getParent();
		// Back walks page history first, then defers to a parent activity if this one is embedded,
		// and finishes only when neither applies; it always returns true. Other keys are forwarded
		// to a parent too but return false, so default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else if (parent != null) {
				parent.onKeyDown(keyCode, event);
			} else {
				finish();
			}
			ret = true;
		} else if (parent != null) {
			parent.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * The suppression covers the text ClipboardManager used for item 6.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Return to Last webpage
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case 2:
			// Return to Next Webpage
			webView.goForward();
			break;
		case 3: {
			// Refresh
			webView.reload();
			break;
		}
		case 4:
			// Back HomePage
			if (null != CoreControler.getNetworkMonitor().getProxyHost()
					&& !"".equals(CoreControler.getNetworkMonitor().getProxyHost()))
				webView.setHttpAuthUsernamePassword(CoreControler.getNetworkMonitor().getProxyHost(), "",
						"", "");
			webView.loadUrl(homeUrl);
			break;
		case 5:
			// Make a mark
			showMarkDialog();
			break;
		case 6:
			// Copy to clipboard
			copiedUrl = webView.getOriginalUrl();
			ClipboardManager cm = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(copiedUrl);
			Toast.makeText(this, R.string.add_clipboard, Toast.LENGTH_SHORT)
					.show();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		pendingUrl = null;
	}

	@Override
	protected void onResume() {
		// A pending URL with the Sina Weibo OAuth authorize prefix is preceded by a home-page
		// load, and the pending URL is then loaded in every case.
		if (StringUtils.isNotEmpty(pendingUrl)) {
			if (pendingUrl.startsWith("http://api.t.sina.com.cn/oauth/authorize")) {
				webView.loadUrl(homeUrl);
			}
			webView.loadUrl(pendingUrl);
		}
		super.onResume();
		// Each resume runs a small script that sets body text to gray in night mode or black
		// otherwise, on whatever page is current.
		if (null != webView) {
			if (CoreControler.nightMode) {
				webView.loadUrl("javascript:function loadcss(){"
						+ "document.body.style.color=\"gray\";}; " + "loadcss();");
			} else {
				webView.loadUrl("javascript:function loadcss(){"
						+ "document.body.style.color=\"black\";}; "
						+ "loadcss();");
			}
		}
	}
}
