/*
 * Keeps one TCP connection to the host and port in CoreControler.clientInfo and drives it from a
 * single loop thread that the constructor starts through initConnection. Callers queue requests
 * with addRequest (tail) or processRequest (head). On each pass, run() sends keep-alives, polls
 * for readable bytes, lets the handler of the head request parse them, and writes the head
 * request. After a write, the request leaves the queue. sendData records each request in
 * sentRequests by key so a resend can find it by transaction id. Errors in the loop either spend
 * one of the current request's retries and reconnect, or clear connected, notify CoreControler and
 * the listener, and end the loop.
 */
package cn.syvilor.messenger.net;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.PacketHandler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.constants.CodeIndex;
import cn.syvilor.messenger.model.ClientInfo;
import cn.syvilor.messenger.protocol.MccpParser;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.protocol.Request;
import cn.syvilor.messenger.protocol.exception.CmdNeedResendException;
import cn.syvilor.messenger.protocol.exception.RequestException;
import cn.syvilor.messenger.support.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class TCPNetManager extends NetworkManager {

	/**
	 * Set true only after initConnection opens the socket and both streams; run() exits at its
	 * next check once this is false, and isManagerWorking reports it.
	 */
	public boolean connected;

	/**
	 * The request the loop last took for sending; every catch block in run() uses its retryCount
	 * to choose between retrying and giving up.
	 */
	Request currentRequest;

	/**
	 * Makes the loop send one keep-alive with argument true right after a fresh initConnection;
	 * the loop clears it after sending.
	 */
	boolean justConnected;

	private Socket socket = null;

	private DataInputStream inputStream = null;

	private DataOutputStream outputStream = null;

	/**
	 * Handler of whichever request nextPendingRequest last saw at the head of the queue; it gets
	 * all incoming data and the timeout and connection-error callbacks.
	 */
	private PacketHandler listener = null;

	/**
	 * FIFO of requests not yet written; the head is both the next request to send and the owner of
	 * incoming data, and only onRequestSent removes entries.
	 */
	private Vector pendingRequests = new Vector();

	/**
	 * Maps keys to sent requests for resend lookups; closeConnection empties it, so a resend can
	 * only find requests sent on the current connection.
	 */
	private Hashtable sentRequests = new Hashtable();

	/**
	 * If every attempt fails, no thread is started and connected stays false.
	 */
	public TCPNetManager() {
		// Normal connection the client will behave as a consumer. It will open
		// a connection over the network and make requests
		initConnection();
	}

	/**
	 * Removing the request makes the next queued one the head; null is tolerated because the
	 * give-up paths in run() may pass a null currentRequest.
	 */
	private synchronized void onRequestSent(Request request) {
		DebugLog.logVerbose("begin synchronized TCPNetManager RequestHasSendOK");
		if (request != null) {
			if (request.reuseConnection) {
				CoreControler.exitPending = false;
			}
			pendingRequests.removeElement(request);
		}
		DebugLog.logVerbose("after synchronized TCPNetManager RequestHasSendOK");
	}

	/**
	 * tries counts retries, so up to four attempts are made: failures take tries 3→2→1→0, and the
	 * fourth failure reports the error. A timeout returns at once, and onTimeout fires only if
	 * tries has already reached 0.
	 */
	private void initConnection() {
		// Try to open the connection, retrying up to 3 times on connection
		// errors
		int tries = 3;
		while (true) {
			try {
				ClientInfo clientInfo = CoreControler.clientInfo;

				// The previous socket is closed before each attempt so a retry does not leave the
				// earlier one open.
				if (socket != null) {
					socket.close();
					socket = null;
				}
				// Host and port both come from clientInfo. If either is missing, the connection
				// is skipped and a failure is posted only once, until startManager() resets the
				// flag.
				if (clientInfo.getServerHost() == null
						|| clientInfo.getServerPort() == null) {
					if (!CoreControler.connectFailureNotified) {
						CoreControler.instance
								.updateNetworkType(0, NetworkManager
										.getConnectionType(),
										false);
						CoreControler.instance.onObjectReceived(0, null);
					}
					return;
				}
				// Only IOException and its subclasses are caught, so a non-numeric port throws
				// NumberFormatException out to the caller.
				int port = Integer.parseInt(clientInfo.getServerPort());
				socket = new Socket(clientInfo.getServerHost(), port);
				// Reads block for at most 180000 ms (3 minutes); longer waits throw
				// SocketTimeoutException into run(), where it is retried.
				socket.setSoTimeout(180000);
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				inputStream = new DataInputStream(socket.getInputStream());
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				outputStream = new DataOutputStream(socket.getOutputStream());
				connected = true;
				// The thread starts only after connected is true, because run() returns at once if
				// connected is false.
				new Thread(this).start();// It's consumer thread
				justConnected = true;
				break;
			} catch (SocketTimeoutException e1) {
				DebugLog.logError("initConnection SocketTimeoutException");
				if (tries <= 0 && listener != null) {
					listener.onTimeout();
				}
				return;
			} catch (ConnectException e2) {
				DebugLog.logError("initConnection ConnectException");
				if (tries > 0) {
					tries--;
					continue;
				}
				CoreControler.instance.onConnectionLost();
				if (listener != null) {
					listener.onConnectionError("CONN_ERROR");
				}
				return;
			} catch (IOException ex) {
				DebugLog.logError("initConnection IOException");
				if (tries > 0) {
					tries--;
					continue;
				}
				CoreControler.instance.onConnectionLost();
				if (listener != null) {
					listener.onConnectionError("CONN_ERROR");
				}
				return;
			}
		}
	}

	/**
	 * Remembers the request by its key and writes its payload to the socket.
	 * 
	 * @param request
	 *            the request to send.
	 */
	private synchronized void sendData(Request request) throws IOException {
		DebugLog.logVerbose("begin synchronized TCPNetManager sendData");
		DebugLog.logVerbose("[client] ==>"
				+ socket.getRemoteSocketAddress().toString() + " "
				+ new String(request.getPayload()));

		// Keys longer than two characters are also stored under their first two characters,
		// matching the prefix lookup in the resend handler. For example, "AB123" can be found as
		// "AB"; a later key with the same prefix replaces the earlier entry.
		if (request.key.length() > 2) {
			sentRequests.put(request.key.substring(0, 2), request);
		}
		sentRequests.put(request.key, request);
		request.markSent();
		// In this case the request is marked sent but not written, not completed and not counted
		// in traffic; run() still calls onRequestSent, so it leaves the queue.
		if (CoreControler.proxyEnabled && request.noProxy) {
			return;
		}
		byte data[] = request.getPayload();
		// closeConnection may have nulled the stream; if the socket is null as well, this throws
		// NullPointerException, which run() handles.
		if (outputStream == null) {
			outputStream = new DataOutputStream(socket.getOutputStream());
		}
		// Send the data:
		outputStream.write(data, 0, data.length);
		outputStream.flush();
		request.markCompleted();
		// Each flag that is set posts its own type 9 event, so a request with several flags posts
		// several progress messages.
		if (CoreControler.showSendProgress) {
			if (request.gatewayRequest) {
				StringList stringlist = new StringList();
				stringlist.addString(R.string.sendingrqgwok);
				CoreControler.instance.postEvent(9,
						stringlist);
			}
			if (request.compressed) {
				StringList stringlist = new StringList();
				stringlist.addString(R.string.sendingratok);
				CoreControler.instance.postEvent(9,
						stringlist);
			}
			if (request.urgent) {
				StringList stringlist = new StringList();
				stringlist.addString(R.string.sendrsiiok);
				CoreControler.instance.postEvent(9,
						stringlist);
			}
		}
		// Counts only payloads that were actually written.
		CoreControler.trafficBytes += data.length;
		DebugLog.logVerbose("after synchronized TCPNetManager sendData");
	}

	/**
	 * Reopens only the socket and streams. It does not set connected, start a thread or set
	 * justConnected, because it is called from the running loop; when it gives up it clears
	 * connected, so that loop stops. A timeout stops it without a retry.
	 */
	private void reconnect() {
		// Try to reopen the connection, retrying up to 3 times on connection
		// errors
				int tries = 3;
				while(true) {
		            try
		            {
		                ClientInfo ci = CoreControler.clientInfo;
		                if(socket != null) { socket.close(); socket = null; }
		                // Returns without clearing connected and with socket still null, so the
		                // loop's next use of the socket throws NullPointerException.
		                if (ci.getServerHost() == null || ci.getServerPort() == null) return;
		                int port = Integer.parseInt(ci.getServerPort());// It's port
		               
		                socket = new Socket(ci.getServerHost(),port);

		                socket.setSoTimeout(180000);

		      
		                if(inputStream != null) {inputStream.close(); inputStream = null; }
		                inputStream = new DataInputStream(socket.getInputStream());

		                if(outputStream != null) { outputStream.close(); outputStream = null; }
		                outputStream = new DataOutputStream(socket.getOutputStream());

		                break;
		            }  catch (SocketTimeoutException e) {
		            	DebugLog.logError("initConnection SocketTimeoutException");
		                DebugLog.logException(e);
		            
		                if(tries <= 0 && listener != null){
		                    listener.onTimeout();
		                }
		                break;
		            }
		            catch (ConnectException ce)
		            {
		            	DebugLog.logError("initConnection ConnectException");
		                DebugLog.logException(ce);
		              
		                if(tries > 0) tries--;
		                else {
		                	 // Clearing connected here is what stops run(), since reconnect is
		                	 // called from inside it.
		                	 connected = false;
		                	 CoreControler.instance.onConnectionLost();
		                    if(listener != null) { listener.onConnectionError("CONN_ERROR"); }
		                    break;
		                }
		            }
		            catch (IOException ex)
		            {
		            	DebugLog.logError("initConnection IOException");
		                DebugLog.logException(ex);
		              
		                if(tries > 0) tries--;
		                else {
		                	 connected = false;
		                	 CoreControler.instance.onConnectionLost();
		                    if(listener != null) { listener.onConnectionError("CONN_ERROR"); }
		                    break;
		                }
		            }
				}
	}

	/**
	 * Looks at the head without removing it; run() calls this twice per pass, once to test for
	 * work and again under the lock to pick the request.
	 */
	private synchronized Request nextPendingRequest() {
		Request next = null;
		if (pendingRequests.isEmpty() == false) {
			next = (Request) pendingRequests.firstElement();
			if (next != null) {
				// the next request decides who handles the incoming data
				listener = next.getHandler();
			}
		}
		return next;
	}

	/**
	 * Lets the current PacketHandler read the incoming data.
	 */
	private synchronized void acceptData() throws IOException {
		DebugLog.logVerbose("begin synchronized TCPNetManager acceptData");
		// listener is not reset when a request leaves the queue, so data keeps going to the last
		// head's handler until another request reaches the head.
		if (listener != null) {
			listener.readPacket(inputStream, true);
		}
		DebugLog.logVerbose("after synchronized TCPNetManager acceptData");
	}

	/**
	 * Does not change connected or pendingRequests. An IOException from any close skips the
	 * remaining closes and the clearing of sentRequests.
	 */
	private void closeConnection() {
		DebugLog.logError("TCPNetManager closeConnection()");
		try {

			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			sentRequests.clear();
		} catch (IOException e) {
			DebugLog.logError("TCPNetManager closeConnection() IOException e"
					+ e.getMessage());
		}
	}

	/**
	 * Add a request to be send adn the answer to be processed
	 * 
	 * @param request
	 *            The full request
	 */
	@Override
	public final void addRequest(Request request) {
		// markStarted runs before queueing; unlike processRequest, which puts a request at the
		// front, this appends at the tail.
		super.addRequest(request);
		DebugLog.logVerbose("TCPNetManager addRequest");
		request.markStarted();
		pendingRequests.add(request);
	}

	@Override
	public final boolean isManagerWorking() {
		return connected;
	}

	@Override
	public final void shutdown() {
		// connected is cleared first so the loop stops at its next check; connectFailureNotified
		// is reset so a later missing-host failure is reported again.
		connected = false;
		closeConnection();
		pendingRequests.clear();
		sentRequests.clear();
		CoreControler.connectFailureNotified = false;
	}

	@Override
	public final void processRequest(Request request) {
		// Putting the request at the front makes it the next one written, and its handler takes
		// the next incoming data.
		pendingRequests.insertElementAt(request, 0);
	}

	@Override
	public final void run() {
		/*
		 * Thread loop: reads the incoming data, sends the pending requests and
		 * retries or gives up on timeouts and connection errors.
		 */
		while (true) {
			if (connected == false)// Consumer has decided to stop!
				break;
			// ====================Fetching the
			// network====================
			try {
				boolean sendPending = false;
				boolean readPending = false;
				synchronized (this) {
					// Sends a keep-alive when more than 150000 ms (150 s) have passed since
					// CoreControler.startTime, then resets that time, so keep-alives repeat about
					// every 150 s while heartbeatActive is set.
					if ((CoreControler.heartbeatActive)
							&& (System.currentTimeMillis() - CoreControler.startTime > 150000D)) {
						if (CoreControler.heartbeatActive) {
							CoreControler.instance.netManager
									.sendKeepAlive(false);
							DebugLog.logVerbose("force heart beat from engine");
							CoreControler.startTime = System.currentTimeMillis();
						}
					}
				}
				if (inputStream == null) {
					inputStream = new DataInputStream(socket.getInputStream());
				}
				// Read incoming data:
				if (inputStream.available() > 0) {
					readPending = true;
				}

				if (justConnected) {
					CoreControler.instance
							.netManager.sendKeepAlive(true);
					justConnected = false;
				}
				// Check the timeouts
				if ((CoreControler.pendingRequests != null)
						&& (CoreControler.pendingRequests.size() > 0)) {
					Iterator i = CoreControler.pendingRequests.iterator();
					int index = 0;
					while (i.hasNext()) {
						Request oneRequest = (Request) i.next();
						if (oneRequest.getState() >= 2
								&& System.currentTimeMillis()
										- oneRequest.getStartTime() > 45000L) {// Timeout
																				// assumed
																				// connection
																				// point
							oneRequest.setStartTime(System.currentTimeMillis());
							CoreControler.awaitingReply = false;
							CoreControler.awaitingData = false;
							throw new RequestException(index + "");
						}
						index++;
					}
				}
				if (nextPendingRequest() != null) {
					sendPending = true;
				}

				// With nothing to read or send, the loop sleeps 500 ms before polling again.
				if (!readPending && !sendPending) {

					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
						DebugLog.logException(e2);
					}
					continue;
				}
				if (readPending) {
					acceptData();
				}
				// Write outgoing data:
				synchronized (this) {

					if (sendPending) {
						// The head is fetched again under the lock because processRequest may have
						// put a different request in front since the check above.
						currentRequest = nextPendingRequest();

						if (currentRequest == null) {
							continue;
						}

						// If sendData throws, onRequestSent is skipped, so the request stays at
						// the head and is written again after a reconnect.
						sendData(currentRequest);

						onRequestSent(currentRequest);
					}
				}
			} catch (RequestException ex) {
				// This branch retries only while retryCount is above 1, not above 0 as the other
				// branches do. The attempt label is (3 - retryCount) + 1, for example retryCount 3
				// gives "1/3". The connection is kept open.
				if (currentRequest != null && currentRequest.retryCount > 1) {
					DebugLog.logException(ex);
					DebugLog.logError("TCPNetManager SocketTimeoutException "
							+ ex.getMessage() + " try again("
							+ ((3 - currentRequest.retryCount) + 1)
							+ "/3)");
					currentRequest.retryCount--;
					if ((ex.getMessage() != null)
							&& (CoreControler.pendingRequests != null)
							&& (CoreControler.pendingRequests.size() > 0)) {
						try {
							// The message is the index set by the timeout scan; that request loses
							// one retry and goes to the front of the queue. If it is also
							// currentRequest, its count drops twice.
							int index = Integer.parseInt(ex.getMessage());

							if (CoreControler.pendingRequests.get(index) != null) {
								Request oneRequest = (Request) CoreControler.pendingRequests
										.get(index);
								oneRequest.retryCount--;
								processRequest(oneRequest);
							}
						} catch (Exception ex2) {
							DebugLog.logException(ex2);
						}

					}
					MccpParser.inBinaryBlock = false;
				} else {
					// Giving up ends the loop after this pass, since connected is now false.
					connected = false;
					CoreControler.instance.onConnectionLost();
					if (listener != null) {
						DebugLog.logError("TCPNetManager SocketTimeoutException report to listener");
						DebugLog.logException(ex);
						listener.onTimeout();
					}
					closeConnection();
				}
			} catch (SocketTimeoutException ex) {// SocketTimeoutException
				if (currentRequest != null && currentRequest.retryCount > 0) {
					DebugLog.logException(ex);
					DebugLog.logError("TCPNetManager SocketTimeoutException "
							+ ex.getMessage() + " try again("
							+ ((3 - currentRequest.retryCount) + 1)
							+ "/3)");
					currentRequest.retryCount--;
					closeConnection();
					// Unless the exception message is a number, parseInt throws and is only
					// logged, so only currentRequest's count changes before the reconnect.
					if ((ex.getMessage() != null)
							&& (CoreControler.pendingRequests != null)
							&& (CoreControler.pendingRequests.size() > 0)) {
						try {
							int index = Integer.parseInt(ex.getMessage());

							if (CoreControler.pendingRequests.get(index) != null) {
								Request oneRequest = (Request) CoreControler.pendingRequests
										.get(index);
								oneRequest.retryCount--;
								processRequest(oneRequest);
							}
						} catch (Exception ex2) {
							DebugLog.logException(ex2);
						}

					}
					// The socket is reopened while the unsent head request stays queued, so the
					// next pass writes it again.
					reconnect();
					MccpParser.inBinaryBlock = false;
				} else {
					connected = false;
					CoreControler.instance.onConnectionLost();
					if (listener != null) {
						DebugLog.logError("TCPNetManager SocketTimeoutException report to listener");
						DebugLog.logException(ex);
						listener.onTimeout();
					}
					closeConnection();
				}
			} catch (IOException ex)// This exception is thrown when an I/O
									// error of some sort has occurred
			{
				// Covers every other I/O failure from reading or writing; the awaiting flags are
				// cleared after the reconnect.
				if (currentRequest != null && currentRequest.retryCount > 0) {
					DebugLog.logError("TCPNetManager IOException "
							+ ex.getMessage() + " try again("
							+ ((3 - currentRequest.retryCount) + 1)
							+ "/3)");
					currentRequest.retryCount--;
					ex.printStackTrace();
					closeConnection();
					reconnect();
					CoreControler.awaitingReply = false;
					CoreControler.awaitingData = false;
				} else {
					connected = false;
					CoreControler.instance.onConnectionLost();
					if (listener != null) {
						DebugLog.logError("TCPNetManager IOException report to listener");
						listener.onConnectionError("CONN_ERROR");
					}
					closeConnection();
				}

				DebugLog.logException(ex);
				MccpParser.inBinaryBlock = false;
			} catch (CmdNeedResendException ex) {// CmdNeedResendException
				if (currentRequest != null && currentRequest.retryCount > 0) {
					DebugLog.logError("TCPNetManager MCCPCmdNeedResendException catched, try again("
							+ ((3 - currentRequest.retryCount) + 1)
							+ "/3)");
					currentRequest.retryCount--;
					Request currentResend = null;
					String trid = ex.mRetryTRID;
					DebugLog.logVerbose("getRequestByTrID [trid]= " + trid);
					// Looks up the retry transaction id by its first two characters when it is
					// longer than two, mirroring how sendData stored it, and puts the found
					// request at the front.
					if (trid != null && trid.length() > 2) {
						currentResend = (Request) sentRequests.get(trid
								.substring(0, 2));
					} else {
						currentResend = (Request) sentRequests.get(trid);
					}
					if (currentResend != null) {
						processRequest(currentResend);
					}
				} else {
					DebugLog.logError("TCPNetManager MCCPCmdNeedResendException catched,gave up");
					// After giving up, only the commands at codeNames 14, 44 and 45 post failure
					// events; for 44 and 45, loginStage is also set to 7.
					if (ex.cmd.equals(CodeIndex.codeNames[14])) {
						StringList stringlist = new StringList();
						stringlist.items.add(CoreControler.instance
								.getApplicationContext().getString(
										R.string.fail_sendMsg));
						CoreControler.instance.postEvent(
								7, stringlist);
					}
					if (ex.cmd.equals(CodeIndex.codeNames[44])
							|| ex.cmd.equals(CodeIndex.codeNames[45])) {
						CoreControler.loginStage = 7;
						StringList stringlist = new StringList();
						stringlist.items.add(CoreControler.instance
								.getApplicationContext().getString(
										R.string.loginfailandtrymanul));
						CoreControler.instance.postEvent(
								7, stringlist);
						CoreControler.instance.postEvent(0, stringlist);

					}
					// Removes the request that gave up so the loop moves on to the next queued
					// one.
					onRequestSent(currentRequest);
				}
				MccpParser.inBinaryBlock = false;
				DebugLog.logException(ex);
			} catch (NullPointerException ex) {
				if (currentRequest != null && currentRequest.retryCount > 0) {
					DebugLog.logError("TCPNetManager NullPointerException catched");
					currentRequest.retryCount--;
					// Reconnects only when a stream has been cleared, for example by
					// closeConnection().
					if (inputStream == null || outputStream == null) {
						reconnect();
					}
				} else {
					DebugLog.logError("TCPNetManager NullPointerException catched,gave up");
					// The request is dropped from the queue before any reconnect, so it is not
					// sent again.
					onRequestSent(currentRequest);
					MccpParser.inBinaryBlock = false;

					if (inputStream == null || outputStream == null) {
						closeConnection();
						reconnect();
					}
				}
				ex.printStackTrace();
				DebugLog.logException(ex);
			} catch (Exception ex) {
				// Any other exception is only logged, and the loop goes on with no change to its
				// state.
				DebugLog.logException(ex);
			}
		}// while
	}
}
