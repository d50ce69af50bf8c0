/*
 * Holds the two credential pairs of a three-legged OAuth exchange. The temporary token, secret and
 * verifier are filled from the request-token reply, and the access token and secret from the
 * access-token reply. Both parse methods read a form-encoded reply through findParam and overwrite
 * a field only when the reply carries a non-empty value, so a partial reply keeps earlier values.
 * Every field starts as an empty string and setVerifier maps null to empty, so the getters never
 * return null.
 */
package cn.syvilor.messenger.weibo2;

/**
 * OAuth令牌包装类
 * 
 * 此类将请求"/oauth/request_token"及"/oauth/access_token"所获得的令牌和令牌密钥存储起来
 */

public final class OAuthToken {

	/**
	 * 请求令牌后返回的临时令牌和密钥
	 */

	private String token = "", tokenSecret = "";

	/**
	 * 新浪发送的认证码
	 */

	private String verifier = "";

	/**
	 * 用临时令牌换得的的访问令牌
	 */

	private String accessToken = "";

	private String accessTokenSecret = "";

	/**
	 * 解析控制器返回的参数并设置
	 * 
	 * @param httpResponse
	 *            HttpResponse解析后的参数列表
	 */

	public final void parseAuthResponse(String httpResponse) {
		// The "oauth_token" key goes into token here, while parseAccessResponse stores the same
		// key into accessToken, so which pair is filled depends only on which method is called.
		String newToken = findParam(httpResponse, "oauth_token");
		if (!"".equals(newToken)) {
			token = newToken;
		}
		String newTokenSecret = findParam(httpResponse, "oauth_token_secret");
		if (!"".equals(newTokenSecret)) {
			tokenSecret = newTokenSecret;
		}
		String newVerifier = findParam(httpResponse, "oauth_verifier");
		if (!"".equals(newVerifier)) {
			verifier = newVerifier;
		}
	}

	/**
	 * 解析访问令牌请求控制器返回的参数并设置
	 * 
	 * @param httpResponse
	 *            HttpResponse解析后的参数列表
	 */

	public final void parseAccessResponse(String httpResponse) {
		String newToken = findParam(httpResponse, "oauth_token");
		if (!"".equals(newToken)) {
			accessToken = newToken;
		}
		String newTokenSecret = findParam(httpResponse, "oauth_token_secret");
		if (!"".equals(newTokenSecret)) {
			accessTokenSecret = newTokenSecret;
		}
	}

	/**
	 * 查询得到指定的参数值
	 * 
	 * @param httpResponse
	 *            HttpResponse解析后的参数列表
	 * @param ret
	 *            要查询的控制器参数名
	 * @return 控制器返回的参数值
	 */

	private static String findParam(String httpResponse, String ret) {

		// Splits on '&' and then on '='. For "oauth_token=abc&oauth_token_secret=xyz" with ret
		// "oauth_token", the first pair matches and yields "abc". The first matching pair wins
		// over later duplicates. A matching pair with no '=', or with more than one '=', gives "",
		// as do a missing key and null input.
		if (httpResponse != null) {
			String[] returnValues = httpResponse.split("&");
			for (String returnValue : returnValues) {
				String[] retvalues = returnValue.split("=");
				if (ret.equals(retvalues[0])) {
					return retvalues.length == 2 ? retvalues[1] : "";
				}
			}
		} else {
			return "";
		}
		return "";
	}

	/**
	 * 获得请求到的临时令牌
	 * 
	 * @return 临时令牌
	 */

	public final String getToken() {
		return token;
	}

	/**
	 * 设置从新浪接收到的认证码
	 * 
	 * @param ver
	 *            认证码
	 */

	public final void setVerifier(final String ver) {
		// Null is stored as empty so that the access-token request always gets a non-null
		// verifier.
		verifier = ver == null ? "" : ver;
	}

	/**
	 * 返回请求到的临时令牌密钥
	 * 
	 * @return 临时令牌密钥
	 */

	public final String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * 获取已请求到的访问令牌
	 * 
	 * @return 访问令牌
	 */

	public final String getAccessToken() {
		return accessToken;
	}

	/**
	 * 返回新浪发送的认证码，用来交换令牌
	 * 
	 * @return 认证码
	 */

	public final String getVerifier() {
		return verifier;
	}

	/**
	 * 获取已请求到的访问令牌密钥
	 * 
	 * @return 访问令牌密钥
	 */

	public final String getAccessTokenSecret() {
		return accessTokenSecret;
	}
}
