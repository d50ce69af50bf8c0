/*
 * Full-screen web page viewer on BaseActivity, loading the "url" extra into a WebView. Bottom
 * buttons and options-menu items drive back, forward, reload, stop, home and bookmarks. Home, and
 * going back from the first page, start MainActivity with "flag" 2 so it selects its web tab. The
 * options menu is filled by a fresh WebInfoActivity.
 */
package cn.syvilor.messenger.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.syvilor.messenger.R;

public class NewsAvtivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Value returned by getActivityName.
	 */
	public static String activityName = "cn.syvilor.messenger.activity.NewsActivity";
	
	WebView webView;
	
	private Button homeButton,markButton,forwardButton, backButton;
	
	Button cancelButton,refreshButton;
	
	/**
	 * Static and shared by all instances; set by menu item 6 when the page address is copied.
	 */
	public static String originalUrl;
	
	/** The WebViewClient. */
	private WebViewClient webViewClient = new NewsWebViewClient(this);
	
	/** The WebChromeClient. */
	private WebChromeClient webChromeClient = new NewsChromeClient(this);
	
	WebInfoActivity webInfo;
	
	/**
	 * Enables the forward button only while the WebView has forward history.
	 */
	public final void updateForwardButton() {

		if (webView.canGoForward()) {
			forwardButton.setEnabled(true);
		} else {
			forwardButton.setEnabled(false);
		}

	}
	
	@Override
	public final String getActivityName() {
		return NewsAvtivity.activityName;
	}
	
	@Override
	public void onClick (View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.icon_home:		         
			  intent = new Intent(NewsAvtivity.this,
						MainActivity.class);
				Bundle bundle = new Bundle();
				// MainActivity reads "flag" only when core state already exists, and selects tab
				// 2, the web tab.
				bundle.putInt("flag", 2);
				intent.putExtras(bundle);
	
				startActivity(intent);
				
			break;
		
		case R.id.icon_advance:
			if (webView.canGoForward()) {

				webView.goForward();

			}  else {
				Toast.makeText(this, R.string.to_latest_page, Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.icon_retreat:
			// Steps back through page history first. On the first page it returns to the main web
			// tab and leaves this activity via goBack.
			if (webView.canGoBack()) {

				webView.goBack();

			}  else {
				// it is the initial page, so go back to the main activity.
				intent = new Intent(NewsAvtivity.this, MainActivity.class);
				bundle = new Bundle();
				bundle.putInt("flag", 2);
				intent.putExtras(bundle);
				startActivity(intent);
				super.goBack();

			}
			break;
			
		case R.id.icon_refresh:
			webView.reload();

			
			break;
			
		case R.id.icon_cancel:
			
			webView.stopLoading();
			
			break;
			
		case R.id.icon_markpage:
			intent = new Intent(NewsAvtivity.this,
					BookMarkActivity.class);
			startActivity(intent);
			// After opening bookmarks, this activity leaves via goBack.
			super.goBack();
			
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate runs, so the value is already set during the base class's
		// creation.
		activityMode = 1;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msn_bar);

		LinearLayout layout = (LinearLayout) findViewById(R.id.msn_bar_liner_foot);
		layout.setVisibility(View.VISIBLE);
		webView = (WebView) findViewById(R.id.wv);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		// JavaScript and file access are on, but pages loaded from file URLs may not read other
		// files or other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setBuiltInZoomControls(true);
		Bundle extras = getIntent().getExtras();
		// The launch intent must carry extras with a "url" string, or getExtras returns null and
		// this throws.
		String url = extras.getString("url");
		
		homeButton = (Button) findViewById(R.id.icon_home);
		homeButton.setOnClickListener(this);
		
		markButton = (Button) findViewById(R.id.icon_markpage);
		markButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.icon_cancel);
		cancelButton.setOnClickListener(this);
		
		refreshButton = (Button) findViewById(R.id.icon_refresh);
		refreshButton.setOnClickListener(this);
		
		forwardButton = (Button) findViewById(R.id.icon_advance);
		forwardButton.setOnClickListener(this);
		
		backButton = (Button) findViewById(R.id.icon_retreat);
		backButton.setOnClickListener(this);
		
		webView.loadUrl(url);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
	}
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Menu items come from WebInfoActivity's onCreateOptionsMenu. Returning true always
			// shows the menu.
			webInfo = new WebInfoActivity();
			webInfo.onCreateOptionsMenu(menu);
			return true;
		}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		webInfo = new WebInfoActivity();
		// Item ids handled: 1 back, 2 forward, 3 reload, 4 home, 5 bookmark options, 6 store the
		// original URL and copy it to the clipboard.
		switch (item.getItemId()) {// menu.add的第二个参数
		case 4: {
			 Intent   intent = new Intent(NewsAvtivity.this,
						MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("flag", 2);
				intent.putExtras(bundle);
	
				startActivity(intent);
			break;
		}

		case 2:
			if (webView.canGoForward()) {

				webView.goForward();

			}  else {
				Toast.makeText(this, R.string.to_latest_page, Toast.LENGTH_SHORT).show();
			}

			break;

		case 1:
			if (webView.canGoBack()) {

				webView.goBack();

			}  else {
				// Unlike the back button, this path does not call goBack, so this activity stays
				// in the stack.
				Intent intent = new Intent(NewsAvtivity.this,
						MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("flag", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
			
		case 5: //bookmark options
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.web_mark);
			String[] markOptions =  {getString(R.string.save_mark), getString(R.string.check_mark)};
			dialogBuilder.setItems(markOptions, new NewsOptionClickListener(this, markOptions));
			dialogBuilder.show();
			break;
			
		case 6: //to get url
			// getOriginalUrl gives the address originally requested for the current page, before
			// any redirects.
			originalUrl = webView.getOriginalUrl();
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(originalUrl);
			Toast.makeText(this, R.string.add_clipboard, Toast.LENGTH_SHORT).show();
			break;
		case 3: //to refresh
			webView.reload();
			break;
		default:
			break;
		}
		// Every item id, including unknown ones, is reported as handled.
		return true;
	}

}
