/*
 * Builds the strings needed to sign and send OAuth 1.0 HMAC-SHA1 requests. percentEncode and
 * joinParams produce the encoded parameter string. buildSignatureBase combines the method, the
 * normalized URL and that string into the text that hmacSha1 signs, and quote formats values for
 * the Authorization header. buildQuery and writeMultipart turn a ParamMap into a form-urlencoded
 * body or into multipart parts. All methods are static with no shared state, and they walk a
 * ParamMap in its index order without sorting it, so callers control parameter order.
 */
package cn.syvilor.messenger.weibo2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.syvilor.messenger.net.ParamMap;
import cn.syvilor.messenger.support.Base64Codec;

/**
 * OAuth认证流程中包装的一些工具类
 */

public final class OAuthUtils {
	/**
	 * 构建一个用&符号做分隔符的请求体
	 * 
	 * @param params
	 *            包含在请求体中的参数序列
	 * @return 返回以&符号做连接的POST参数
	 */

	public static String buildQuery(final ParamMap params) {
		// A null or empty map gives "", so callers can always call getBytes on the result.
		if (params == null || params.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// i counts the pairs already written, so '&' only goes between pairs: {a=1, b=2} gives
		// "a=1&b=2".
		int i = 0;
		for (int j = 0; j < params.size(); j++) {
			String key = params.keyAt(j);

			if (i != 0) {
				sb.append("&");
			}

			try {
				// URLEncoder uses form encoding, so a space becomes '+', unlike percentEncode
				// below, which turns it into %20.
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(
						URLEncoder.encode(params.find(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * 将一个参数列表以指定的分隔字符串做分隔符连接
	 * 
	 * @param params
	 *            参数列表
	 * @param sep
	 *            自定义的分隔字符串
	 * @return 百分比编码后连接起来的参数串
	 */

	private static String joinParams(final ParamMap params, final String sep) {
		StringBuffer baseString = new StringBuffer();
		for (int i = 0; i < params.size(); i++) {
			// The separator is added once something has been written. Keys and values both pass
			// through percentEncode, so the key "a b" with value "x" becomes "a%20b=x".
			if (baseString.length() != 0)
				baseString.append(sep);
			baseString.append(percentEncode(params.keyAt(i))).append("=");
			baseString.append(percentEncode(params.valueAt(i)));
		}

		return baseString.toString();
	}

	/**
	 * 将字符串两边套上引号并进行百分比编码
	 * 
	 * @param value
	 *            HTTP请求参数
	 * @return 返回经过百分比编码并用引号包起来的字符串
	 */

	public static String quote(final String value) {
		StringBuffer quotedValue = new StringBuffer("");
		// A null value yields "" with no quotes. The one-argument URLEncoder.encode uses the
		// platform default charset.
		if (value != null) {
			quotedValue.append("\"");
			quotedValue.append(URLEncoder.encode(value));
			quotedValue.append("\"");
		}
		return quotedValue.toString();
	}

	/**
	 * 用HmacSha1签名
	 * 
	 * @param data
	 *            数据域
	 * @param key
	 *            签名的密钥
	 * @return 返回Base64编码的签名
	 */

	public static String hmacSha1(final String data, final String key) {
		byte[] hash = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// Both key and data are turned into bytes with the platform default charset, and the
			// raw MAC bytes from doFinal are Base64 encoded for the header.
			SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			mac.init(spec);
			hash = mac.doFinal(data.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		return String.valueOf(Base64Codec.encode(hash));
	}

	/**
	 * 生成OAuth签名基串
	 * 
	 * @param method
	 *            HTTP请求方式，可以为POST或GET
	 * @param url
	 *            定义的请求URL
	 * @param oauthParams
	 *            OAuth认证中声明的各全参数
	 * @return 返回待签名的基串
	 */

	public static String buildSignatureBase(final String method,
			final String url, final ParamMap oauthParams) {
		// The base string has the form METHOD&encodedUrl&encodedParams, and the method is used
		// exactly as passed.
		StringBuffer signatureBase = new StringBuffer(method).append("&");

		// http://api.example.com:80/resource?id=123 is normalized
		// http://api.example.com/resource. So strip query, if any.
		String target = url;
		int q = target.indexOf("?");
		if (-1 != q) {
			target = target.substring(0, q);
		}
		// As per oauth spec, "the port number MUST be elided if the scheme is
		// http and the port is :80 or if the scheme is https and the port is
		// :443."
		int firstSlash = target.indexOf("/", 8);
		// Only the scheme and host are lower-cased; the path keeps its case.
		String authority = target.substring(0, firstSlash).toLowerCase();
		int colon = authority.indexOf(":", 8);
		if (-1 != colon) {
			// we have a port
			if (authority.startsWith("http://") && authority.endsWith(":80")) {
				authority = authority.substring(0, colon);
			} else if (authority.startsWith("https://")
					&& authority.endsWith(":443")) {
				authority = authority.substring(0, colon);
			}
		}
		target = authority + target.substring(firstSlash);

		// The joined parameter string is percent-encoded a second time here, so a '%' already in a
		// value shows up as %25 in the base string.
		signatureBase.append(percentEncode(target)).append("&").append(
				percentEncode(joinParams(oauthParams, "&")));
		return signatureBase.toString();
	}

	/**
	 * 写多重数据
	 * 
	 * @param out
	 *            输出流
	 * @param params
	 *            参数
	 */
	public static void writeMultipart(final OutputStream out, ParamMap params) {
		// Each entry becomes one form-data part that opens with the fixed boundary line and ends
		// with CRLF. No closing boundary is written here, so the caller must add it after its own
		// parts. A write failure is printed and the loop goes on with the next entry.
		for (int i = 0; i < params.size(); i++) {
			String key = params.keyAt(i);
			StringBuilder sb = new StringBuilder(10);
			sb.setLength(0);
			sb.append("--7cd4a6d158c\r\n");
			sb.append("content-disposition: form-data; name=\"").append(key)
					.append("\"\r\n\r\n");
			sb.append(params.find(key));
			sb.append("\r\n");
			byte[] res = sb.toString().getBytes();
			try {
				out.write(res);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 对字符串进行百分比编码
	 * 
	 * @param s
	 *            要进行百分比编码的字符串
	 * @return 返回编码后的字符串
	 */

	public static String percentEncode(final String s) {
		String out;
		try {
			// The URLEncoder output is rewritten so that '*' becomes %2A, '+' (an encoded space)
			// becomes %20 and %7E goes back to '~'. For example, "a b*~" encodes to "a+b*%7E" and
			// leaves as "a%20b%2A~".
			out = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			out = null;
		}
		StringBuffer buf = new StringBuffer(out.length());
		for (int i = 0; i < out.length(); i++) {
			char f = out.charAt(i);
			if (f == '*') {
				buf.append("%2A");
			} else if (f == '+') {
				buf.append("%20");
			} else if (f == '%' && i + 1 < out.length()
					&& out.charAt(i + 1) == '7' && out.charAt(i + 2) == 'E') {
				buf.append('~');
				// Skips the two characters of the %7E escape that were just replaced.
				i += 2;
			} else {
				buf.append(f);
			}
		}
		return buf.toString();
	}
}
