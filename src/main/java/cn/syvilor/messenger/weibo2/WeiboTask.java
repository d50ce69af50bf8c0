/*
 * Runs one client operation off the UI thread, chosen by the first argument: 0 request token, 1
 * access token, 2 post status, 3 upload picture. doInBackground keeps that choice in a field and
 * returns the client's [text, status code] array. onPostExecute then uses the same field on the UI
 * thread to route the result to the listener. For mode 1 it also encrypts the access pair and
 * saves it in the "sinaweibo" preferences under keys built from the account name. The WeiboClient
 * is shared through CoreControler.instance, so a mode 0 task must finish before mode 1 runs on
 * that same client.
 */
package cn.syvilor.messenger.weibo2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StatusListener;
import cn.syvilor.messenger.model.Credential;
import cn.syvilor.messenger.support.Crypto;

/**
 * 微博任务类
 */

public final class WeiboTask extends AsyncTask {

	/**
	 * 状态监听器
	 */

	private StatusListener listener;

	private Context context;

	/**
	 * 任务类型：0请求令牌，1换取访问令牌，2发布微博，3上传图片
	 */

	private int mode = -1;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            承载此任务的Context
	 * @param listener
	 *            状态监听器
	 */

	public WeiboTask(Context context, StatusListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * 后台异步任务入口点
	 * 
	 * @param params
	 *            传入参数
	 */
	@Override
	protected final Object doInBackground(final Object... params) {
		String result[] = null;
		// Parsed from toString, so both 2 and "2" select posting. The status text is expected at
		// index 1 and the picture path at index 2.
		mode = Integer.parseInt(params[0].toString());
		switch (mode) {
		case 0:
			// Mode 0 always replaces the shared client, which drops any earlier token state.
			CoreControler.instance.weiboClient = new WeiboClient();
			result = CoreControler.instance.weiboClient.requestToken(context);
			break;
		case 1:
			WeiboClient client = CoreControler.instance.weiboClient;
			result = client.accessToken(context);
			break;
		case 2:
			result = postStatus(params);
			break;
		case 3:
			result = uploadPicture(params);
			break;
		default:

			break;
		}
		// An unknown mode, or a wrong argument count, returns null.
		return result;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		String res[] = (String[]) result;
		switch (mode) {
		case 0:
			// Only the exact string "200" counts as success; otherwise the reply text at index 0
			// is shown.
			if (res[1].equals("200")) {
				listener.onRequestTokenReceived();
			} else {
				listener.showNotify(res[0]);
			}
			break;
		case 1:
			if (res[1].equals("200")) {
				// Rebuilds the same pair that accessToken has already stored, read from the shared
				// client's token object.
				Credential credential = new Credential(CoreControler.instance.weiboClient
						.getOAuth().getAccessToken(), CoreControler.instance.weiboClient
						.getOAuth().getAccessTokenSecret());
				CoreControler.account.setCredential(credential);
				String encryptedSecret = "", encryptedToken = "";
				try {
					// If encryption throws, "" is saved for any value not yet encrypted.
					encryptedToken = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", credential.getName());
					encryptedSecret = Crypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", credential.getToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
				SharedPreferences.Editor editor = context.getSharedPreferences(
						"sinaweibo", Context.MODE_PRIVATE).edit();
				editor.putString(CoreControler.account.getAccountName() + "AccessToken", encryptedToken);
				editor.putString(CoreControler.account.getAccountName() + "AccessSecret", encryptedSecret);
				// commit writes synchronously, and here it runs on the UI thread.
				editor.commit();
			}
			break;
		case 2:
			if (res[1].equals("200")) {
				listener.onRefresh();
			} else {
				listener.onWarning(res[0]);
			}
			break;
		case 3:
			if (res[1].equals("200")) {
				listener.onRefresh();
			} else {
				listener.onWarning(res[0]);
			}
			break;
		default:

			break;
		}
		super.onPostExecute(res);
	}

	private String[] postStatus(final Object... params) {
		String res[] = null;
		// Exactly two arguments are expected: the mode and the status text.
		if (params.length == 2) {
			String status = params[1].toString();
			Credential credential = CoreControler.account.getCredential();
			// Blocks the background thread, checking once a second until some other path sets a
			// credential. An interruption is only printed and waiting continues.
			while (credential == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				credential = CoreControler.account.getCredential();
			}
			if (CoreControler.instance.weiboClient == null)
				CoreControler.instance.weiboClient = new WeiboClient();
			WeiboClient client = CoreControler.instance.weiboClient;
			res = client.postStatus(context, status);
		}
		return res;
	}

	private String[] uploadPicture(final Object... params) {
		String res[] = null;
		// Exactly three arguments are expected: the mode, the status text and the image file path.
		if (params.length == 3) {
			String status = params[1].toString();
			String pic = params[2].toString();
			Credential credential = CoreControler.account.getCredential();
			while (credential == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				credential = CoreControler.account.getCredential();
			}
			if (CoreControler.instance.weiboClient == null)
				CoreControler.instance.weiboClient = new WeiboClient();
			WeiboClient client = CoreControler.instance.weiboClient;
			res = client.uploadPicture(context, status, pic);
		}
		return res;
	}
}
