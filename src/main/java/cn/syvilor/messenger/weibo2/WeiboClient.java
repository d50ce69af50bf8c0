/*
 * Signs and sends four calls: request token, access token, post status and upload picture. Each
 * method fills an OAuth parameter map in alphabetical key order and signs it with OAuthUtils,
 * using HMAC-SHA1 over the signature base keyed by the consumer secret and the token secret. It
 * then renders the parameters plus the signature into an Authorization header and passes header,
 * body bytes and method to HttpHelper.request. requestToken must run first, because it stores the
 * temporary token in the shared OAuthToken. The verifier reaches that same object through
 * getOAuth, and accessToken then reads all three and stores the resulting access pair as the
 * account credential. The two static posting methods read only that credential.
 */
package cn.syvilor.messenger.weibo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Credential;
import cn.syvilor.messenger.net.HttpHelper;
import cn.syvilor.messenger.net.ParamMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * 微博客户端
 * 
 * 此类将所有OAuth的详细流程包装了一下提供几种简单方法
 */

public final class WeiboClient extends Thread {

	/**
	 * Only requestToken and accessToken use this state, so both steps must be called on the same
	 * instance.
	 */
	private OAuthToken oauth;

	/**
	 * 构造方法
	 */

	public WeiboClient() {
		oauth = new OAuthToken();
	}

	/**
	 * 获取Token的内部封装类
	 * 
	 * @return 已经请求到了的Token
	 */
	public final OAuthToken getOAuth() {
		return oauth;
	}

	/**
	 * 发布一条文字微博
	 * 
	 * @param context
	 *            请求使用的Context
	 * @param status
	 *            微博内容
	 * @return 请求返回的结果数组
	 */

	public static String[] postStatus(final Context context, final String status) {
		String url = "http://api.t.sina.com.cn/statuses/update.json";
		StringBuffer authorization = new StringBuffer();
		authorization.append("OAuth ");
		// The timestamp is in seconds, and the nonce is the timestamp plus a random int, e.g.
		// 1300000000 + 42 gives 1300000042.
		long timestamp = System.currentTimeMillis() / 1000;
		Random rn = new Random();
		long nonce = (timestamp + rn.nextInt());
		ParamMap oauthParams = new ParamMap();
		String method = "POST";
		oauthParams.clear();

		// The credential's name holds the access token and its token holds the access secret,
		// matching how accessToken builds it. So the name is sent as oauth_token, and getToken
		// forms the second half of the signing key.
		Credential credential = CoreControler.account.getCredential();
		oauthParams.put("oauth_consumer_key", "YOUR_APP_KEY");
		oauthParams.put("oauth_nonce", String.valueOf(nonce));
		oauthParams.put("oauth_signature_method", "HMAC-SHA1");
		oauthParams.put("oauth_timestamp", String.valueOf(timestamp));
		oauthParams.put("oauth_token", credential.getName());
		oauthParams.put("oauth_version", "1.0");
		// source and status are added to the signed set together with the oauth_ fields. Keys are
		// inserted alphabetically because joinParams does not sort.
		oauthParams.put("source", "YOUR_APP_KEY");

		oauthParams.put("status", status);

		String signatureBase = OAuthUtils.buildSignatureBase(method, url,
				oauthParams);

		// The signing key is the encoded consumer secret and the encoded token secret joined by
		// '&'.
		String signature = OAuthUtils.hmacSha1(signatureBase, new StringBuilder().append(
				OAuthUtils.percentEncode("YOUR_APP_SECRET"))
				.append("&").append(
				OAuthUtils.percentEncode(credential.getToken())).toString());
		// The signature is added only after signing, so it is not part of its own base string, and
		// it comes last in the header.
		oauthParams.put("oauth_signature", signature);
		// The header takes the form OAuth key="value",key="value" with no space after the commas.
		// Every map entry is written into it, including source and status.
		for (int i = 0; i < oauthParams.size(); i++) {
			String key = oauthParams.keyAt(i);
			String value = oauthParams.valueAt(i);
			authorization.append(key);
			authorization.append("=");
			authorization.append(OAuthUtils.quote(value));
			if (i != oauthParams.size() - 1) {
				authorization.append(",");
			}
		}
		ParamMap params = new ParamMap();
		params.put("Authorization", authorization.toString());
		params.put("Accept-Encoding", "gzip");
		ParamMap data = new ParamMap();
		data.put("source", "YOUR_APP_KEY");
		data.put("status", status);
		// The body repeats source and status form-encoded; they must stay equal to the signed
		// values or the signature will not match.
		String requestBody = OAuthUtils.buildQuery(data);
		byte[] content = null;
		try {
			content = requestBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Returns HttpHelper's array as is; WeiboTask reads index 0 as the reply text and index 1
		// as the status code.
		return HttpHelper.request(context, url, params, content, "POST", false);
	}

	/**
	 * 发布一条带图片的微博，以multipart方式上传图片
	 * 
	 * @param context
	 *            请求使用的Context
	 * @param status
	 *            微博内容
	 * @param pic
	 *            图片文件路径
	 * @return 请求返回的结果数组
	 */

	public static String[] uploadPicture(final Context context,
			final String status, final String pic) {
		String url = "http://api.t.sina.com.cn/statuses/upload.json";
		StringBuffer authorization = new StringBuffer();
		authorization.append("OAuth ");
		long timestamp = System.currentTimeMillis() / 1000;
		Random rn = new Random();
		long nonce = (timestamp + rn.nextInt());
		ParamMap oauthParams = new ParamMap();
		String method = "POST";
		oauthParams.clear();

		Credential credential = CoreControler.account.getCredential();
		oauthParams.put("oauth_consumer_key", "YOUR_APP_KEY");
		oauthParams.put("oauth_nonce", String.valueOf(nonce));
		oauthParams.put("oauth_signature_method", "HMAC-SHA1");
		oauthParams.put("oauth_timestamp", String.valueOf(timestamp));
		oauthParams.put("oauth_token", credential.getName());
		// Unlike postStatus, neither source nor status is signed here, because they travel only as
		// multipart body fields.
		oauthParams.put("oauth_version", "1.0");

		String signatureBase = OAuthUtils.buildSignatureBase(method, url,
				oauthParams);

		String signature = OAuthUtils.hmacSha1(signatureBase, new StringBuilder().append(
				OAuthUtils.percentEncode("YOUR_APP_SECRET"))
				.append("&").append(
				OAuthUtils.percentEncode(credential.getToken())).toString());
		oauthParams.put("oauth_signature", signature);
		for (int i = 0; i < oauthParams.size(); i++) {
			String key = oauthParams.keyAt(i);
			String value = oauthParams.valueAt(i);
			authorization.append(key);
			authorization.append("=");
			authorization.append(OAuthUtils.quote(value));
			if (i != oauthParams.size() - 1) {
				authorization.append(",");
			}
		}
		ParamMap params = new ParamMap();
		params.put("Authorization", authorization.toString());
		params.put("Accept-Encoding", "gzip");
		ParamMap data = new ParamMap();
		data.put("source", "YOUR_APP_KEY");
		data.put("status", status);
		String requestBody = OAuthUtils.buildQuery(data);

		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(50 * 1024);
			// The text parts for source and status are written first, then the picture part, then
			// the closing boundary.
			OAuthUtils.writeMultipart(baos, data);
			Bitmap bm = BitmapFactory.decodeFile(pic);
			// A file that cannot be decoded returns a message and "-1" in the same [text, code]
			// shape as an HTTP result, so WeiboTask reports it through onWarning.
			if (bm == null) {
				return new String[] { context.getString(R.string.changeiconfiletypeerror), "-1" };
			}
			StringBuilder header = new StringBuilder();
			String contentType = "image/png";
			header.append("--7cd4a6d158c").append("\r\n");
			header.append("Content-Disposition: form-data; name=\"").append(
					"pic").append("\"; filename=\"").append("news_image")
					.append("\"").append("\r\n");
			header.append("Content-Type: ").append(contentType).append("\r\n");
			header.append("\r\n");
			baos.write(header.toString().getBytes());

			// The image is re-encoded as PNG whatever its source format, and PNG ignores the
			// quality value 75.
			bm.compress(Bitmap.CompressFormat.PNG, 75, baos);
			baos.write("\r\n".getBytes());
			// A blank line follows the image bytes, then the boundary with a trailing "--" closes
			// the body.
			baos.write("\r\n--7cd4a6d158c--".getBytes());
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reading the bytes after close works because closing a ByteArrayOutputStream has no
		// effect on its buffer.
		byte[] content = baos.toByteArray();
		return HttpHelper.request(context, url, params, content, "POST", true);
	}

	/**
	 * 执行请求令牌流程，传递声明用的回调地址的参数并解析请求流程返回的值
	 * 
	 * @param context
	 *            请求使用的Context
	 * @return 请求返回的结果数组
	 */

	public final String[] requestToken(final Context context) {
		ParamMap params = new ParamMap();
		// The same callback is sent in the body and also placed in the signed header parameters
		// below.
		params.put("oauth_callback", "weibo4msn://RobotActivity");
		String requestBody = OAuthUtils.buildQuery(params);
		byte[] content = null;
		try {
			content = requestBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = "http://api.t.sina.com.cn/oauth/request_token";
		StringBuffer authorization = new StringBuffer();
		authorization.append("OAuth ");
		long timestamp = System.currentTimeMillis() / 1000;
		Random rn = new Random();
		long nonce = (timestamp + rn.nextInt());
		ParamMap oauthParams = new ParamMap();
		String method = "POST";
		oauthParams.clear();

		oauthParams.put("oauth_callback", "weibo4msn://RobotActivity");
		oauthParams.put("oauth_consumer_key", "YOUR_APP_KEY");
		oauthParams.put("oauth_nonce", String.valueOf(nonce));
		oauthParams.put("oauth_signature_method", "HMAC-SHA1");
		oauthParams.put("oauth_timestamp", String.valueOf(timestamp));
		oauthParams.put("oauth_version", "1.0");
		oauthParams.put("source", "YOUR_APP_KEY");

		String signatureBase = OAuthUtils.buildSignatureBase(method, url,
				oauthParams);

		// There is no token secret yet, so the key is the encoded consumer secret followed by a
		// bare '&'.
		StringBuilder sb = new StringBuilder(OAuthUtils.percentEncode("YOUR_APP_SECRET"));
		sb.append("&");

		String signature = OAuthUtils.hmacSha1(signatureBase, sb.toString());
		oauthParams.put("oauth_signature", signature);
		for (int i = 0; i < oauthParams.size(); i++) {
			String key = oauthParams.keyAt(i);
			String value = oauthParams.valueAt(i);
			authorization.append(key);
			authorization.append("=");
			authorization.append(OAuthUtils.quote(value));
			if (i != oauthParams.size() - 1) {
				authorization.append(",");
			}
		}
		params = new ParamMap();
		params.put("Authorization", authorization.toString());
		params.put("Accept-Encoding", "gzip");
		String[] responseArray = HttpHelper.request(context, url, params,
				content, method, false);
		// Index 0 holds the reply text. Keys missing from it leave the earlier token values
		// unchanged.
		oauth.parseAuthResponse(responseArray[0]);
		return responseArray;
	}

	/**
	 * 执行获取访问令牌流程，并解析返回的令牌
	 * 
	 * @param context
	 *            请求使用的Context
	 * @return 请求返回的结果数组
	 */

	public final String[] accessToken(final Context context) {

		String url = "http://api.t.sina.com.cn/oauth/access_token";
		StringBuffer authorization = new StringBuffer();
		authorization.append("OAuth ");
		long timestamp = System.currentTimeMillis() / 1000;
		Random rn = new Random();
		long nonce = (timestamp + rn.nextInt());
		ParamMap oauthParams = new ParamMap();
		String method = "POST";
		oauthParams.clear();

		oauthParams.put("oauth_consumer_key", "YOUR_APP_KEY");
		oauthParams.put("oauth_nonce", String.valueOf(nonce));
		oauthParams.put("oauth_signature_method", "HMAC-SHA1");
		oauthParams.put("oauth_timestamp", String.valueOf(timestamp));
		oauthParams.put("oauth_token", oauth.getToken());
		// The temporary secret goes into the map only so that it is part of the base string. It is
		// removed again before the header is built, so it is signed but never sent.
		oauthParams.put("oauth_token_secret", oauth.getTokenSecret());
		oauthParams.put("oauth_verifier", oauth.getVerifier());
		oauthParams.put("oauth_version", "1.0");

		StringBuilder sb = new StringBuilder(OAuthUtils.percentEncode("YOUR_APP_SECRET"));
		sb.append("&");
		sb.append(OAuthUtils.percentEncode(oauth.getTokenSecret()));

		String signature = OAuthUtils.hmacSha1(OAuthUtils.buildSignatureBase(method,
				url, oauthParams), sb.toString());
		// Must come after signing and before the header loop; moving it either way changes the
		// base string or puts the secret in the header.
		oauthParams.remove("oauth_token_secret");
		oauthParams.put("oauth_signature", signature);
		for (int i = 0; i < oauthParams.size(); i++) {
			String key = oauthParams.keyAt(i);
			String value = oauthParams.valueAt(i);
			authorization.append(key);
			authorization.append("=");
			authorization.append(OAuthUtils.quote(value));
			if (i != oauthParams.size() - 1) {
				authorization.append(",");
			}
		}
		ParamMap params = new ParamMap();
		params.put("Authorization", authorization.toString());
		params.put("Accept-Encoding", "gzip");
		ParamMap data = new ParamMap();
		// The verifier is sent in the body as well as in the signed header.
		data.put("oauth_verifier", oauth.getVerifier());
		data.put("source", "YOUR_APP_KEY");
		String requestBody = OAuthUtils.buildQuery(data);
		byte[] content = null;
		try {
			content = requestBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] responseArray = HttpHelper.request(context, url, params,
				content, method, false);

		// The credential is stored whatever the status code, so a failed reply leaves the earlier
		// or empty access values in it.
		oauth.parseAccessResponse(responseArray[0]);
		Credential credential = new Credential(oauth.getAccessToken(),
				oauth.getAccessTokenSecret());
		CoreControler.account.setCredential(credential);
		return responseArray;
	}
}
