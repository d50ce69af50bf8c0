/*
 * Activity that shows the Weibo assistant list and runs WeiboTask jobs for it, getting their
 * outcomes back through the StatusListener callbacks. onCreate binds the adapter to the core's
 * shared value list. When the activity is started with intent data and a Weibo client already
 * exists, onCreate also sets the OAuth verifier and runs task 1. The release button opens a text
 * dialog at once, while the picture button first picks a file through LocalFileActivity (request
 * 61) and opens the same dialog with its path. Every callback dismisses the single progress dialog
 * before showing its result.
 */
package cn.syvilor.messenger.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StatusListener;
import cn.syvilor.messenger.view.TitleDialogBuilder;
import cn.syvilor.messenger.weibo2.WeiboTask;

/**
 * Weibo assistant: own posts and other entries of CoreControler.valueList as chat bubbles, with
 * buttons to post text or a picture. Opened with a weibo4msn:// link, it first trades the
 * link's oauth_verifier for the access token.
 */
public class WeiboAssistActivity extends BaseActivity implements StatusListener,
		View.OnClickListener {
	/**
	 * Returned by getActivityName to identify this screen.
	 */
	public static String className = "cn.syvilor.messenger.activity.WeiboAssistActivity";

	/**
	 * Package-visible; refreshWeibo notifies it after the value list changes.
	 */
	WeiboItemAdapter adapter;
	private ListView listView;
	private ProgressDialog progressDialog;

	/**
	 * Posts text alone (task 2), or text with the picture at the given path (task 3).
	 */
	static void sendWeibo(WeiboAssistActivity activity, String text, String picture) {
		// The dialog stays up until a StatusListener callback dismisses it.
		activity.progressDialog.setMessage(activity.getString(R.string.weibo_process));
		activity.progressDialog.show();
		if (picture == null) {
			new WeiboTask(activity, activity).execute(2, text);
		} else {
			new WeiboTask(activity, activity).execute(3, text, picture);
		}
	}

	/**
	 * Redraws the list from the value list and scrolls to its newest entry.
	 */
	static void refreshWeibo(WeiboAssistActivity activity) {
		activity.adapter.notifyDataSetChanged();
		// Selects the last row, getCount() - 1; with 10 entries that is row 9.
		activity.listView.setSelection(activity.adapter.getCount() - 1);
	}

	/**
	 * Asks for free text; a null picture makes the confirm listener's post text-only, and a path
	 * attaches that picture.
	 */
	private void showReleaseDialog(String picture) {
		EditText input = new EditText(this);
		new TitleDialogBuilder(this)
				.setTitleWithIcon(getString(R.string.weibo_assist_title), R.drawable.sina_icon_logo)
				.setView(input)
				.setPositiveButton(R.string.dialog_str_ensure,
						new WeiboReleaseClickListener(this, input, picture))
				.setNegativeButton(R.string.cancel, new WeiboCancelClickListener(this)).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_assist);
		listView = (ListView) findViewById(R.id.weibo_list);
		// The adapter reads CoreControler.instance.valueList itself, so additions to that list
		// appear only after notifyDataSetChanged.
		adapter = new WeiboItemAdapter(this, CoreControler.instance.valueList);
		listView.setAdapter(adapter);
		((Button) findViewById(R.id.weibo_release)).setOnClickListener(this);
		((Button) findViewById(R.id.weibo_picture)).setOnClickListener(this);
		// One dialog is created per activity and reused by every task and callback.
		progressDialog = new ProgressDialog(this);
		Uri callback = getIntent().getData();
		// A launch without data, or before weiboClient exists, skips the OAuth step and only shows
		// the list.
		if (callback != null && CoreControler.instance.weiboClient != null) {
			CoreControler.instance.weiboClient.getOAuth().setVerifier(
					callback.getQueryParameter("oauth_verifier"));
			// Task 1 runs after the verifier has been stored on the client's OAuth object.
			new WeiboTask(this, this).execute(1);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.weibo_release:
			showReleaseDialog(null);
			break;
		case R.id.weibo_picture:
			Intent intent = new Intent(this, LocalFileActivity.class);
			// The boolean extra "flag" goes to LocalFileActivity, and its answer comes back under
			// request code 61.
			intent.putExtra("flag", true);
			startActivityForResult(intent, 61);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with a data intent opens the dialog; a cancel or any other code does
		// nothing.
		if (requestCode == 61 && resultCode == 1 && data != null) {
			showReleaseDialog(data.getStringExtra("path"));
		}
	}

	@Override
	public final String getActivityName() {
		return className;
	}

	/**
	 * A request token arrived: the authorize page opens in the web tab.
	 */
	@Override
	public final void onRequestTokenReceived() {
		progressDialog.dismiss();
		// The authorize URL is built from the request token now held by the client's OAuth object
		// and left in the static pendingUrl for WebInfoActivity.
		WebInfoActivity.pendingUrl = "http://api.t.sina.com.cn/oauth/authorize?display=wap2.0&oauth_token="
				+ CoreControler.instance.weiboClient.getOAuth().getToken() + "&from=MSN For Android";
		((MainActivity) CoreControler.mainActivity).selectTab(2);
		// Closes the assistant, leaving main tab 2 selected.
		finish();
	}

	@Override
	public final void showNotify(String text) {
		// Unlike onWarning, only a single confirm button is offered.
		progressDialog.dismiss();
		new TitleDialogBuilder(this)
				.setTitleWithIcon(getString(R.string.weibo_assist_title), R.drawable.sina_icon_logo)
				.setMessage(text)
				.setPositiveButton(R.string.dialog_str_ensure, new WeiboDismissClickListener(this))
				.show();
	}

	/**
	 * A post failed: its message shows, with refresh and cancel.
	 */
	@Override
	public final void onWarning(String text) {
		progressDialog.dismiss();
		new TitleDialogBuilder(this)
				.setTitleWithIcon(getString(R.string.weibo_assist_title), R.drawable.sina_icon_logo)
				.setMessage(text)
				.setPositiveButton(R.string.web_refresh, new WeiboRefreshClickListener(this))
				.setNegativeButton(R.string.cancel, new WeiboCancelClickListener(this)).show();
	}

	@Override
	public final void onRefresh() {
		progressDialog.dismiss();
		refreshWeibo(this);
	}
}
