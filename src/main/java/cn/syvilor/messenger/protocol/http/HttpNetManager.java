/*
 * Sends queued protocol requests as HTTP POSTs from one worker thread and passes each response
 * stream to the request's PacketHandler. addRequest and processRequest fill requestQueue. run()
 * always works on the head element and keeps it in the queue while it is in flight. It removes the
 * head only when the request succeeds, is dropped, or gives up, so a retry resends the same
 * element. Failures draw on a shared budget of three retries, and each retry may move a gateway
 * request to another address through applyServer. HttpTimeoutTask, started by the constructor,
 * reads currentRequest, state and retriesLeft every second and can close the connection or stop
 * the loop.
 */
package cn.syvilor.messenger.protocol.http;

import android.content.Context;
import android.content.SharedPreferences;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.constants.CodeIndex;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.PacketHandler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.protocol.MccpParser;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.protocol.Request;
import cn.syvilor.messenger.protocol.exception.CmdNeedResendException;
import cn.syvilor.messenger.protocol.exception.CmdSkipException;
import cn.syvilor.messenger.protocol.exception.HttpResponseException;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 用于使用HTTP协议进行网络请求的功能类.
 * 
 * @see cn.syvilor.messenger.protocol.Request
 * @see cn.syvilor.messenger.listener.PacketHandler
 * 
 */
public final class HttpNetManager extends NetworkManager {

	/**
	 * Held in a field so that closeConnection, which HttpTimeoutTask also calls, can disconnect
	 * the exchange the worker thread is in.
	 */
	private HttpURLConnection connection = null;
	/**
	 * Set while run() handles the queue head and cleared in its finally block. run() idles while
	 * it is non-null, and HttpTimeoutTask reads it to find a stalled exchange.
	 */
	Request currentRequest;
	Timer timeoutTimer;

	private Request pendingRequest = null;

	/**
	 * Raw Vector of Request. Index 0 is the request being sent, which is why processRequest
	 * inserts after it.
	 */
	Vector requestQueue;

	/**
	 * Appended to every uncompressed payload in addRequest. Its bytes are cached in trailerBytes.
	 */
	String trailerText = "RP 0\r\n";

	byte trailerBytes[] = trailerText.getBytes();

	/**
	 * Set to 1 at the start of each loop pass and to 2 once a response code has arrived.
	 * HttpTimeoutTask reads it when deciding whether to abandon a login.
	 */
	int state = 0;

	private final int retryLimit = 3;

	/**
	 * Retries still allowed for the queue head. The catch blocks in run() and HttpTimeoutTask both
	 * decrement it. It returns to retryLimit only when the head leaves the queue through the
	 * normal end of a pass.
	 */
	int retriesLeft;

	private DataInputStream inputStream;

	private boolean enabled;

	/**
	 * Loop condition for run(). It is cleared by shutdown, by exhausted retries and by
	 * HttpTimeoutTask. Once it is false, this manager's thread ends and nothing here starts it
	 * again.
	 */
	boolean running;

	/**
	 * Shared by all instances and set only through setProxyHost. It is used when a request's
	 * usesProxy() returns true.
	 */
	public static Proxy proxy;
	private TimerTask timeoutTask;
	
	

	/**
	 * 创建HTTP网络管理器，并启动超时检查定时器和工作线程.
	 * 
	 * @param enabled
	 *            由isEnabled()返回的标志
	 */
	public HttpNetManager(boolean enabled) {

		// The timer first fires after one second and then every second. The worker thread starts
		// last, after the queue and flags it reads are in place.
		this.enabled = enabled;
		requestQueue = new Vector();
		running = true;
		retriesLeft = retryLimit;

		timeoutTimer = new Timer();
		timeoutTask = new HttpTimeoutTask(this);
		timeoutTimer.schedule(timeoutTask, 1000, 1000);

		new Thread(this).start();
	}

	

	/**
	 * 重试时按剩余重试次数和服务器状态更换需要应答的请求的地址.
	 * 
	 * @see CoreControler#fixedDpAddress
	 * @see CoreControler#dpAddressReceived
	 * @param r
	 *            要更换地址的请求
	 * @param retries
	 *            剩余重试次数
	 */
	private static void applyServer(Request r, int retries) {
		// Only gateway requests are moved. The switch maps the remaining-retries count to an
		// address. Callers decrement before calling, so successive retries pass 2, 1, then 0. If a
		// DP address was received, that order gives relay-one, relay-two, then serverUrl. If not,
		// it gives serverUrl, relay-two, then relay-one. Any other count leaves the path
		// unchanged.
		if (!r.gatewayRequest)
			return;
		if (CoreControler.fixedDpAddress) {
			r.setPath(AppConfig.serverUrl);
            return;
		}

		if (CoreControler.dpAddressReceived) {
			switch (retries) {
			case 0:
				r.setPath(AppConfig.serverUrl);
				break;
			case 1:
				r.setPath("http://relay-two.example:9940");
				break;
			case 2:
				r.setPath("http://relay-one.example:9940");
				break;
			}
		} else {
			switch (retries) {
			case 0:
				r.setPath("http://relay-one.example:9940");
				break;
			case 1:
				r.setPath("http://relay-two.example:9940");
				break;
			case 2:
				r.setPath(AppConfig.serverUrl);
				break;
			}
		}
	}

	/**
	 * The proxy port is always 80. This must be set before a request whose usesProxy() is true
	 * reaches run(), which opens the connection through this proxy.
	 */
	public static void setProxyHost(String ip) {
		proxy = new Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(ip,
				80));
	}

	@Override
	public void addRequest(Request r) {
		super.addRequest(r);
		// Compressed payloads are sent as they are. Others get the six-byte trailer appended, so a
		// 10-byte body becomes 16 bytes.
		if (!r.compressed) {
			byte body[] = r.getPayload();
			byte postData[] = new byte[body.length + trailerBytes.length];
			System.arraycopy(body, 0, postData, 0, body.length);
			System.arraycopy(trailerBytes, 0, postData, body.length,
					trailerBytes.length);
			r.setPayload(postData);
		}
		DebugLog.logVerbose("HttpNetManager addRequest");
		r.markStarted();
		r.setMethod("POST");
		// The else pairs with the inner if. With no path and no client server URL, the request is
		// still queued with a null path, and run() later drops it. In that case a network-type
		// update and event 0 are also raised, unless a connection attempt is already under way.
		if (r.getPath() == null)
			if (CoreControler.clientInfo.getServerUrl() != null)
				r.setPath(CoreControler.clientInfo.getServerUrl());
			else if (!CoreControler.connecting) {
				CoreControler.instance.updateNetworkType(0, NetworkManager
						.getConnectionType(), false);
				CoreControler.instance.postEvent(0, (Object) null);
			}

		// The session header is fixed when the request is enqueued. Requests queued before a
		// session ID exists are therefore sent without it.
		if (CoreControler.sessionId != null) {
			DebugLog.logVerbose("sessionID set");
			r.addHeader("sessionId", CoreControler.sessionId);
		}

		requestQueue.add(r);
	}

	@Override
	public boolean isManagerWorking() {
		return running;
	}

	@Override
	public void shutdown() {
		// Stops the loop after its current pass, closes the live connection from the caller's
		// thread, empties the queue and cancels the timeout timer. The worker thread is not
		// joined.
		CoreControler.connecting = false;
		pendingRequest = null;
		running = false;

		this.closeConnection();

		requestQueue.clear();

		timeoutTimer.cancel();
	}

	/**
	 * 将请求插到队列中当前请求之后.
	 * 
	 * @param r
	 */
	@Override
	public void processRequest(Request r) {
		// Unlike addRequest, this appends no trailer and does not call markStarted. Index 0 is the
		// request in flight, so r goes right after it: [A, B] becomes [A, r, B]. An empty or
		// one-element queue simply appends.
		r.setMethod("POST");
		if (r.getPath() == null)
			r.setPath(CoreControler.clientInfo.getServerUrl());
		if (CoreControler.sessionId != null)
			r.addHeader("sessionId", CoreControler.sessionId);
		if (this.requestQueue.size() > 1)
			this.requestQueue.add(1, r);
		else
			this.requestQueue.add(r);
	}

	public void applyHostToQueue(String ip) {
		// Every queued request is retargeted, including the head currently being sent, so a retry
		// of that head uses the new path.
		if (this.requestQueue == null)
			return;
		
		for (Request r: (Vector<Request>) requestQueue) {
			
			r.setPath(ip);
			
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void closeConnection() {
		// Each handle is nulled after closing, so later calls from the worker's finally block or
		// the timer thread do nothing more. A close failure is only logged.
		DebugLog.logVerbose("closeConnect()");
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException ex) {
			DebugLog.logVerbose("HttpConnect closeConnect() IOException "
					+ ex.getMessage());
		}
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	@Override
	public void run() {
		while (running) {

			state = 1;

			DataOutputStream os = null;

			int responseCode = 0;
			String content_type = null;

			// While heartbeats are active, more than 40 seconds since the last one forces a
			// keep-alive and restamps the time. Within 40 seconds the empty statement does
			// nothing.
			synchronized (this) {

				if (CoreControler.heartbeatActive)
					if (System.currentTimeMillis() - CoreControler.lastHeartbeat <= 40000L)
						;
					else {
						CoreControler.instance.netManager.sendKeepAlive(false);
						CoreControler.lastHeartbeat = System.currentTimeMillis();
						DebugLog.logVerbose("force heart beat from engine");
					}

			}
			// Idles in 500 ms steps when there is nothing to send or a request is still marked
			// current.
			if (this.requestQueue.isEmpty() || currentRequest != null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex1) {
					DebugLog.logException(ex1);
					ex1.printStackTrace();
				}
				Thread.yield();
				continue;
			}
			// The head is read but left in the queue. The drop paths below and the end of the pass
			// remove it.
			this.currentRequest = (Request) this.requestQueue.get(0);
			if (currentRequest.getPath() == null) {
				this.requestQueue.remove(0);
				currentRequest = null;
				continue;
			}
			currentRequest.markSent();
			// While a proxy is enabled, requests flagged noProxy are discarded without being sent.
			if (CoreControler.proxyEnabled && currentRequest.noProxy) {
				if (this.requestQueue.size() > 0)
					this.requestQueue.remove(0);
				currentRequest = null;
				continue;
			}

			// HttpTimeoutTask measures the request's timeout from this moment.
			currentRequest.setStartTime(System.currentTimeMillis());
			Hashtable headers = this.currentRequest.getHeaders();
			String urlString = this.currentRequest.getPath();
			String method = this.currentRequest.getMethod();
			boolean useProxy = this.currentRequest.usesProxy();
			PacketHandler transport = this.currentRequest.getHandler();

			byte data[] = this.currentRequest.getPayload();

			DebugLog.logVerbose("[client]=>" + urlString + " "
					+ new String(data));
			// Requests with an unusable URL are dropped before any connection is opened, and
			// before the try block, so the finally block does not run for them.
			if (!StringUtils.isValidUrl(urlString)) {
				this.requestQueue.remove(0);
				currentRequest = null;
				continue;
			}

			// The handler may change the request's proxy choice, so usesProxy() is read again
			// after this call.
			if (transport != null)
				transport.selectProxy(currentRequest);

			useProxy = currentRequest.usesProxy();

			try {

				URL url = new URL(urlString);
				if (useProxy) {
					connection = (HttpURLConnection) url.openConnection(proxy);
					DebugLog.logInfo("[Proxy address]=" + proxy.address());
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}
				connection.setRequestMethod(method);

				// The content headers are written into the request's own header table, so they are
				// still present when the same request is resent.
				if (method.equalsIgnoreCase("POST")) {
					connection.setDoOutput(true);

					headers.put("Content-Type", "application/octet-stream");

					headers.put("Content-Length", Integer
							.toString(data != null ? data.length : 0));
				} else {
					connection.setDoInput(true);
				}
				connection.setRequestMethod(method);

				if (headers != null) {
					for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
						Object key = i.next();
						String headerName = key.toString();
						String headerValue = (String) headers.get(key);

						connection.setRequestProperty(headerName, headerValue);
					}
				}

				// The body is written and its stream closed before the response code is requested.
				if (method.equalsIgnoreCase("POST") && data != null) {
					os = new DataOutputStream(connection.getOutputStream());
					os.write(data);
					os.close();
				}

				// getResponseCode blocks until the server answers. Setting state to 2 afterwards
				// marks that the exchange has reached the response.
				responseCode = connection.getResponseCode();

				state = 2;

				content_type = connection.getHeaderField("Content-Type");

				// A markup content type means a web page came back instead of protocol data. Even
				// a 200 response of this kind is therefore handled like a bad status and retried.
				if (content_type != null
						&& (content_type.equals("text/vnd.wap.wml")
								|| content_type.equals("application/xhtml+xml") || content_type
								.equals("text/html; charset=utf-8"))) {
					throw new HttpResponseException("Responsecode: "
							+ responseCode);
				}
				// 统计发送流量
				CoreControler.trafficBytes += data.length;
				if (responseCode != 200) {
					throw new HttpResponseException("Responsecode: "
							+ responseCode);
				}
				// send gw ok
				if (CoreControler.showSendProgress) {
					DebugLog.logVerbose("3123213123123");
					StringList statues;
					if (this.currentRequest.gatewayRequest) {
						statues = new StringList();
						statues.addString(R.string.sendingrqgwok);
						CoreControler.instance
								.postEvent(9, statues);
					}
					if (this.currentRequest.trackSending) {
						statues = new StringList();
						statues.addString(R.string.sendingratok);
						CoreControler.instance
								.postEvent(9, statues);
					}
					if (this.currentRequest.urgent) {
						statues = new StringList();
						statues.addString(R.string.sendrsiiok);
						CoreControler.instance
								.postEvent(9, statues);
					}
				}
				// The lower-case header name is tried only when "DP" is present but empty.
				String dp = connection.getHeaderField("DP");
				if ("".equals(dp))
					dp = connection.getHeaderField("dp");

				// A non-empty DP value records that an address was received, which changes the
				// order applyServer uses. This is recorded even when the fixed address is kept.
				if (!("".equals(dp) || dp == null)) {

					CoreControler.dpAddressReceived = true;

					if (!CoreControler.fixedDpAddress) {
						
						AppConfig.serverUrl = "http://" + dp + AppConfig.serverPort;
						
						try {

							Context context = CoreControler.getContext();

							SharedPreferences SP = context.getSharedPreferences(
									"msn_debug", Context.MODE_PRIVATE);

							SharedPreferences.Editor editor = SP.edit();
							editor.putBoolean("isDirectUseIpForDP", true);
							editor.putString("DPIP", AppConfig.serverUrl);
							editor.commit();

						} catch (Exception e) {
						}
					}
				}

				// The stream is kept in a field so closeConnection can close it from the finally
				// block or from the timer thread.
				this.inputStream = new DataInputStream(connection
						.getInputStream());

				if (transport != null)
					transport.readPacket(inputStream, false);

				this.currentRequest.markCompleted();

			} catch (SocketTimeoutException e) {

				// A retry decrements the budget and may move the address. Its continue still runs
				// the finally block but skips the queue removal below, so the same head is sent
				// again. The logs count 1/3 to 3/3, and a fourth timeout stops the loop and
				// reports onTimeout.
				if (retriesLeft > 0) {
					DebugLog.logError("HttpNetManager SocketTimeoutException "
							+ e.getMessage() + " try again("
							+ (retryLimit - retriesLeft + 1) + "/"
							+ retryLimit + ")");
					retriesLeft--;
					applyServer(currentRequest, retriesLeft);
				} else {

					running = false;

					CoreControler.instance.handleNetworkError();

					if (transport != null) {
						DebugLog
								.logError("HttpNetManager SocketTimeoutException report to listener");

						transport.onTimeout();
					}

					MccpParser.inBinaryBlock = false;
				}

				DebugLog.logException(e);
				continue;
			} catch (HttpResponseException e) {
				// A bad status or markup page uses the same retry budget and give-up path as a
				// timeout, including the onTimeout report.
				if (retriesLeft > 0) {
					DebugLog.logError("HttpNetManager HTTPResponseNot200Exception  "
							+ e.getMessage()
							+ " try again("
							+ (retryLimit - retriesLeft + 1)
							+ "/"
							+ retryLimit + ")");
					retriesLeft--;
					applyServer(currentRequest, retriesLeft);
				} else {

					running = false;

					CoreControler.instance
                            .handleNetworkError();

					if (transport != null) {
						DebugLog
								.logError("HttpNetManager SocketTimeoutException report to listener");

						transport.onTimeout();
					}

					MccpParser.inBinaryBlock = false;
				}

				DebugLog.logException(e);
				continue;
			} catch (CmdSkipException e) {
				// The command is discarded by removing the head. retriesLeft keeps its current
				// value because the reset below is skipped.
				if (this.requestQueue.size() > 0)
					this.requestQueue.remove(0);
				continue;
			} catch (IOException e) {

				// Only a request whose retryCount equals maxRetry draws on the shared retry
				// budget. Any other request fails the connection at once and reports
				// onConnectionError.
				if (this.currentRequest == null
						|| (this.currentRequest.retryCount == this.currentRequest.maxRetry)) {
					if (retriesLeft > 0) {
						// A request that shutdown() aborted (the network is gone) leaves the session
						// as it was, so the regained network resumes or signs in again.
						if (running) {
							CoreControler.connected = false;
							CoreControler.loggedIn = false;
						}
						DebugLog.logError("HttpNetManager IOException "
								+ e.getMessage() + " try again("
								+ (retryLimit - retriesLeft + 1) + "/"
								+ retryLimit + ")");
						retriesLeft--;
						applyServer(currentRequest, retriesLeft);
					} else {
						running = false;

						CoreControler.instance.handleNetworkError();

						if (transport != null) {
							DebugLog
									.logError("HttpNetManager IOException report to listener");

							transport.onConnectionError("CONN_ERROR");
						}

						MccpParser.inBinaryBlock = false;
					}
				} else {
					running = false;

					CoreControler.instance.handleNetworkError();

					if (transport != null) {
						DebugLog
								.logError("HttpNetManager IOException report to listener");

						transport.onConnectionError("CONN_ERROR");
					}

					MccpParser.inBinaryBlock = false;
				}

				e.printStackTrace();
				DebugLog.logException(e);
				continue;
			} catch (CmdNeedResendException e) {

				// Exhausted resends do not stop the loop. Matching commands post failure events,
				// the head is dropped and the next request is tried. cmd defaults to an empty
				// string, so no event is posted unless the code that threw set it.
				if (retriesLeft > 0) {
					DebugLog.logError("HttpNetManager MCCPCmdNeedResendException "
							+ "catched, try again("
							+ (retryLimit - retriesLeft + 1)
							+ "/"
							+ retryLimit + ")");
					retriesLeft--;
					applyServer(currentRequest, retriesLeft);
				} else {
					DebugLog
							.logError("HttpNetManager MCCPCmdNeedResendException catched,gave up");

					if (e.cmd.equals(CodeIndex.codeNames[14])) {
						StringList statues = new StringList();
						statues.items.add(CoreControler.instance
								.getApplicationContext().getString(
										R.string.fail_sendMsg));

						CoreControler.instance
								.postEvent(7, statues);
					}

					if (e.cmd.equals(CodeIndex.codeNames[0])
							|| e.cmd.equals(CodeIndex.codeNames[44])) {

						CoreControler.loginStage = 7;

						StringList statues = new StringList();
						statues.items.add(CoreControler.instance
								.getApplicationContext().getString(
										R.string.loginfailandtrymanul));

						CoreControler.instance
								.postEvent(7, statues);
						CoreControler.instance
								.postEvent(0, statues);

					}
					if (this.requestQueue.size() > 0)
						this.requestQueue.remove(0);
					MccpParser.inBinaryBlock = false;
				}

				continue;
			} catch (NullPointerException e) {

				// Handled like an IOException, except that retries leave the connected and
				// loggedIn flags untouched.
				if (this.currentRequest == null
						|| (this.currentRequest.retryCount == this.currentRequest.maxRetry)) {
					if (retriesLeft > 0) {
						DebugLog.logError("HttpNetManager IOException "
								+ e.getMessage() + " try again("
								+ (retryLimit - retriesLeft + 1) + "/"
								+ retryLimit + ")");
						retriesLeft--;
						applyServer(currentRequest, retriesLeft);
					} else {
						running = false;

						CoreControler.instance.handleNetworkError();

						if (transport != null) {
							DebugLog
									.logError("HttpNetManager IOException report to listener");

							transport.onConnectionError("CONN_ERROR");
						}

						MccpParser.inBinaryBlock = false;
					}
				} else {
					running = false;

					CoreControler.instance.handleNetworkError();

					if (transport != null) {
						DebugLog
								.logError("HttpNetManager IOException report to listener");

						transport.onConnectionError("CONN_ERROR");
					}

					MccpParser.inBinaryBlock = false;
				}

				e.printStackTrace();
				DebugLog.logException(e);
				continue;
			} catch (Exception e) {
				// Any other exception counts as finished. Control falls through to the head
				// removal and budget reset after the finally block.
				e.printStackTrace();
				DebugLog.logException(e);
			} finally {
				// Runs on every exit from the try block, continue included. The connection is
				// therefore always closed and currentRequest cleared before the next pass.
				if (currentRequest != null && currentRequest.reuseConnection)
					CoreControler.exitPending = false;
				currentRequest = null;
				this.closeConnection();
			}
			// Reached only after success or a generic exception. The head leaves the queue and the
			// next request starts with a full retry budget.
			if (this.requestQueue.size() > 0)
				this.requestQueue.remove(0);
			this.retriesLeft = this.retryLimit;
		}
	}

}
