/*
 * Runs one form-encoded POST off the calling thread and turns the reply into a chat message. The
 * body goes to the given url, through the network monitor's proxy on port 80 when one is set. The
 * UTF-8 reply is normalized and parsed by WebCommand.parseResponse for the request's mode, then
 * recorded under WebCommand's session id and key and announced with a UI event. An IOException
 * restarts the whole attempt on a fresh connection.
 */
package cn.syvilor.messenger.commands;

import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.protocol.NetManager;
import cn.syvilor.messenger.protocol.exception.HttpResponseException;
import cn.syvilor.messenger.support.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;

final class HttpRequestThread extends Thread {

	HttpRequestThread(WebCommand owner, String url,
			String postData, int mode) {
		super();
		this.owner = owner;
		this.url = url;
		body = postData;
		this.mode = mode;
	}

	public final void run() {
		String httpProxy = CoreControler.getNetworkMonitor().getProxyHost();
		// When StringUtils.hasText rejects the url, the thread ends without sending a request.
		if (!StringUtils.hasText(this.url)) {
			return;
		}
		int trytime = 3;
		// This table is shared across retries, and each attempt overwrites the same two keys.
		Hashtable<String, String> headers = new Hashtable<String, String>();
		while (true) {
			try {
				HttpURLConnection httpConn = null;
				URL url = new URL(this.url);
				if (httpProxy != null) {
					httpConn = (HttpURLConnection) url
							.openConnection(new Proxy(Proxy.Type.HTTP,
									new InetSocketAddress(httpProxy,80)));
				} else {
					httpConn = (HttpURLConnection) url.openConnection();
				}
				httpConn.setRequestMethod("POST");
				httpConn.setDoOutput(true);
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				// The length is counted in UTF-8 bytes, not characters, so a body containing "é"
				// counts two for that character.
				headers.put("Content-Length",
						((Integer.toString(this.body != null ? this.body.getBytes("utf-8").length : 0))));

				for (String key : headers.keySet()) {
					httpConn.setRequestProperty(key,
							(String) headers.get(key));
				}
				if (this.body != null) {
					DataOutputStream dos = new DataOutputStream(httpConn
							.getOutputStream());

					dos.write(this.body.getBytes("utf-8"));
					dos.close();
				}

				int responseCode = httpConn.getResponseCode();
				if (responseCode != 200) {
					throw new HttpResponseException(
							"Responsecode: " + responseCode);
				}
				DataInputStream dis = new DataInputStream(httpConn
						.getInputStream());
				// The reply is read in 1024-byte chunks into memory and decoded only once it is
				// complete, so a multi-byte character split across chunks is decoded whole.
				byte[] bin = new byte[1024];
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				int nread = 0;
				while ((nread = dis.read(bin, 0, bin.length)) != -1) {
					bout.write(bin, 0, nread);
				}
				bin = bout.toByteArray();
				String text = new String(bin, "utf-8");
				bout.close();
				dis.close();
				StringList retList = new StringList();
				retList.title = ConversationActivity.className;
				String result = WebCommand.parseResponse(StringUtils.normalize(text),mode);
				NetManager.socketWorker.recordMessage(WebCommand.sessionId,
						WebCommand.sessionKey, result,
						0, 1, "");
				// retList carries only the conversation screen's class name as its title; the
				// reply text itself goes through recordMessage.
				CoreControler.instance.postUiEvent(0, retList);
				return;
			} catch (IOException e) {
				// the first attempt is followed by up to three retries
				if (trytime-- <= 0) {
					return;
				}
			}
		}
	}

	private final String url;
	private final String body;
	private final int mode;
	final WebCommand owner;
}
