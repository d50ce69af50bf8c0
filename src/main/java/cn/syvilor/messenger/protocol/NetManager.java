/*
 * Builds the client's text protocol commands and queues them for sending, and takes incoming bytes
 * back in to pass to the parser. Nearly every sender draws the next value of the shared static
 * sequenceNumber and uses it both as the command's version field and as the Request key, then
 * passes the Request to enqueue. enqueue records important requests in CoreControler's pending
 * list and table, then hands the Request to the current network manager, creating that manager
 * first if none exists. The PacketHandler callbacks (timeouts, connection errors, proxy choice,
 * packet reads) come back from the transport and are passed on to the static MccpParser. Batched
 * sending needs beginSync before appendCommandToBuffer and endSync.
 */
package cn.syvilor.messenger.protocol;

import android.os.Build;
import android.util.Log;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.LoginActivity;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.constants.CodeIndex;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.listener.PacketHandler;
import cn.syvilor.messenger.listener.ResponseListener;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.model.Position;
import cn.syvilor.messenger.protocol.exception.CmdNeedResendException;
import cn.syvilor.messenger.protocol.http.HttpNetManager;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.FileChunker;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.support.XorCipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that serves as both the command builder and the PacketHandler every Request it creates
 * points back to, since each Request is built with this as its handler.
 */
public final class NetManager implements PacketHandler {
    /**
     * Shared counter for command versions and request keys. Senders pre-increment it, so the first
     * command after start carries 1; acknowledgement builders read it without changing it.
     */
    public static int sequenceNumber = 0;
    /**
     * Separate counter used only by sendReserveRequest and sendImageRequest, pre-incremented so
     * the first media number sent is 1.
     */
    public static int mediaSequenceNumber = 0;

    /**
     * Set once by getInstance and never cleared here, so the first ResponseListener passed in
     * stays the one the parser was built with.
     */
    private static NetManager instance = null;

    /**
     * Handling incoming data.
     */
    public static MccpParser socketWorker = null;

    /**
     * Collects RCI command lines between beginSync and endSync; it stays null until beginSync
     * runs, so appendCommandToBuffer and endSync need that call first.
     */
    StringBuffer pendingBuffer = null;

    /**
     * Maps a request key (the sequence number as text) to the address or login the request was
     * about; filled by sendRdcRequest and sendBlockRequest, and replaced by a new map each time
     * the constructor runs.
     */
    public static HashMap pendingTexts;

    /**
     * Splits a file into chunks that the upload loops read back in order through pollChunk.
     */
    private FileChunker requestBuffer;

    /**
     * Formats command fields into one protocol line through joinLine, buildCommandLine and
     * buildRpLine.
     */
    private RequestBuilder messageBuilder;

    /**
     * Private so that only getInstance creates the single instance; the parser gets the listener
     * given on that first call.
     */
    private NetManager(ResponseListener coreProxy) {
        pendingTexts = new HashMap();

        // Request buffer initialization
        requestBuffer = new FileChunker();
        messageBuilder = new RequestBuilder();

        socketWorker = new MccpParser(coreProxy);
    }

    /**
     * Lazy singleton without locking: later calls return the existing instance and ignore the
     * proxy argument.
     */
    public static NetManager getInstance(ResponseListener proxy) {
        if (instance == null) {
            instance = new NetManager(proxy);
        }
        return instance;
    }

    /**
     * Common exit for almost every sender. sendGatewayRequest and sendLogout skip it and reach the
     * network manager directly, so their requests are never recorded as pending here.
     */
    private void enqueue(Request request) {
        // Asks the controller to build a network manager (first argument 1, the current connection
        // type, the HTTP flag) when none exists yet.
        if (CoreControler.instance.networkManager == null) {
            CoreControler.instance.updateNetworkType(1, NetworkManager.getConnectionType(), CoreControler.useHttp);
        }
        // Only important requests, such as the RASI login, are tracked for resending; the list and
        // table are created together the first time one is needed.
        if (request.important) {
            if (CoreControler.pendingRequests == null) {
                CoreControler.pendingRequests = new CopyOnWriteArrayList();
                CoreControler.pendingTable = new Hashtable();
            }
            // Stores the index the request is about to take: with two requests already listed,
            // this key maps to 2 and the request is then added at index 2. The entry is written
            // before the network check below, so it stays even when sending fails.
            CoreControler.pendingTable.put(request.key, Integer.valueOf(CoreControler.pendingRequests.size()));
            CoreControler.pendingRequests.add(request);
        }
        DebugLog.logVerbose("MCCPCMD addRequest ...");
        // Checked again because updateNetworkType may still leave the manager null.
        if (CoreControler.instance.networkManager != null) {
            CoreControler.instance.networkManager.addRequest(request);
        } else {
            // Without a manager the send is reported as a connection error with an empty reason,
            // which sets loginStage to 7 and alerts the parser.
            onConnectionError("");
            DebugLog.logVerbose("CoreControler.instance.networkManager==null");
        }
    }

    /**
     * Sends a split file as raw chunk requests, one per chunk, with proxy use turned off. It stops
     * early and drops the remaining chunks when uploadCancelled is set between chunks.
     */
    private void sendBufferedItems(String fileName) {
        this.requestBuffer.splitFile(fileName);
        // The count is read once before the loop, and pollChunk is called once per pass, so the
        // loop takes exactly the chunks that splitFile produced.
        int chunkCount = FileChunker.chunks.size();

        for (int requestIndex = 0; requestIndex < chunkCount; ++requestIndex) {
            if (CoreControler.uploadCancelled == true) {
                FileChunker.chunks.clear();
                return;
            }
            byte[] requestData = this.requestBuffer.pollChunk();
            Request request = new Request(requestData, this);
            request.noProxy = true;
            // Keys are counted back from the current sequence number without advancing it: with
            // sequenceNumber 10 and 3 chunks the keys are 8, 9 and 10, so the last chunk's key
            // equals the current sequence number.
            request.key = (sequenceNumber - chunkCount + requestIndex + 1) + "";
            enqueue(request);
        }
        FileChunker.chunks.clear();
    }

    /**
     * Called by the transport when a request times out; it marks login as failed (stage 7), hides
     * a login progress dialog that is showing, and tells the parser.
     */
    @Override
    public final void onTimeout() {
        CoreControler.loginStage = 7;
        // The dialog is dismissed only when the current screen is LoginActivity and its dialog
        // exists and is visible, so the cast below runs only on a LoginActivity.
        if (CoreControler.getCurrentActivity() != null
                && CoreControler.getCurrentActivity().getActivityName() == LoginActivity.className
                && ((LoginActivity) CoreControler.getCurrentActivity()).progressDialog != null
                && ((LoginActivity) CoreControler.getCurrentActivity())
                        .progressDialog.isShowing()) {
            LoginActivity.dismissProgressDialog();
        }

        Log.i("CONNECTION TIMEOUT ..", "");
        socketWorker.onTimeout();
    }

    /**
     * Acknowledges a server command with sequence seq by answering with seq + 1, followed by an RP
     * line with the same number. For seq 41 the body is the ASIC line for 42 and then "RP 42" with
     * CRLF.
     */
    public final void sendAckRequest(int seq) {
        int value = seq + 1;
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "ASIC", value + "", "0" }));
        buffer.append("RP ").append(value).append("\r\n");
        String commandLine = buffer.toString();
        Request request = new Request(commandLine.getBytes(), this);
        // The key is the current shared sequence number, not the acknowledged value, and the
        // counter is not advanced.
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * APN answer that uses the caller's seq unchanged as both the version field and the key,
     * without touching the shared counter.
     */
    public final void sendApnRequest(int seq, String appName) {
        String commandLine = messageBuilder.joinLine(new String[] { "APN", seq + "", "0", appName });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (seq + "");
        enqueue(request);

    }

    /**
     * REJ carries the caller's seq and the retry count as text; the key is the current shared
     * counter, which this method does not advance.
     */
    public final void sendContactRequest(int seq, String email, int retryCount) {
        String retry = retryCount + "";
        String commandLine = messageBuilder.joinLine(new String[] { "REJ", seq + "", email, retry });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * AOA answer to a file offer; the last field is "1" when accepted and "2" when declined, and
     * the key is the caller's seq.
     */
    public final void sendFileAnswer(int seq, String remoteUser, String filePath, boolean accepted, int count) {
        String mode = accepted ? "1" : "2";
        String commandLine = messageBuilder.joinLine(new String[] { "AOA", seq + "", count + "", remoteUser, filePath, mode });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (seq + "");
        enqueue(request);
    }

    /**
     * Called by the transport to choose a proxy for a request. It changes nothing unless a network
     * monitor exists, mobile data is enabled and the monitor reports a proxy host.
     */
    @Override
    public final void selectProxy(Request request) {
        // The proxy host is set globally on HttpNetManager as well as marked on this request, so
        // later HTTP requests see the same host.
        if (CoreControler.networkMonitor != null && NetworkMonitor.isDataEnabled()) {
            String proxyHost = CoreControler.getNetworkMonitor().getProxyHost();
            if (proxyHost != null) {
                HttpNetManager.setProxyHost(proxyHost);
                request.markUseProxy();
            }
        }

    }

    /**
     * Reads one incoming packet and hands its bytes to the parser, adding their count to
     * CoreControler.trafficBytes. Non-TCP input is read to end of stream and checked; TCP input is
     * taken as it stands.
     */
    @Override
    public final void readPacket(DataInputStream stream, boolean isTcp) throws IOException {
        // Non-TCP path: reads in 1024-byte pieces until read returns -1 and joins them, so any
        // packet length is accepted.
        if (!isTcp) {
            byte[] bs = new byte[1024];
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            int rc;
            for (;;) {
                rc = stream.read(bs, 0, bs.length);
                if (rc == -1)
                    break;
                bao.write(bs, 0, rc);
            }
            byte[] content = bao.toByteArray();
            // non-empty data has to start with 'A' or 'R'
            if (content == null || content.length <= 0
                    || content[0] == 65 || content[0] == 82) {
                // An empty body also passes the check above and is handed to the parser as a
                // zero-length array.
                CoreControler.trafficBytes += content.length;
                socketWorker.onDataReceived(content);
                bao.close();
            } else {
                // A body that starts with any other byte is not parsed; the exception is thrown
                // back to the caller with nothing added to the traffic count.
                throw new CmdNeedResendException();
            }
        } else {
            // TCP path: takes only as many bytes as available() reports at this moment, in a
            // single read call.
            byte[] content = new byte[stream.available()];
            stream.read(content, 0, content.length);
            CoreControler.trafficBytes += content.length;
            socketWorker.onDataReceived(content);
        }
    }

    /**
     * Answering a contact sync request of the server.
     * 
     * @param requestId
     *            Integer request id
     */
    public final void sendStatusChange(Integer requestId) {
        // ACS answer that reuses the server's request id as both the version field and the key,
        // leaving the shared counter alone.
        String commandLine = messageBuilder.joinLine(new String[] { "ACS", requestId.intValue() + "", "0" });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (requestId + "");
        enqueue(request);
        // The check and set of contactSyncStarted run under this instance's lock, so callers of
        // this method raise state 3 only once while the flag stays true.
        synchronized (this) {
            DebugLog.logVerbose("begin synchronized TCPNetManager answerContactSync");
            if (CoreControler.contactSyncStarted == false) {
                CoreControler.instance.notifyState(3, null);
                CoreControler.contactSyncStarted = true;
            }
            DebugLog.logVerbose("after synchronized TCPNetManager answerContactSync");
            return;
        }

    }

    /**
     * RES answer: draws a new sequence number, sends it with the request id and result code, then
     * an RP line with the same number; for sequenceNumber 19 both carry 20.
     */
    public final void sendResponse(Integer requestId, Integer code) {

        int version = ++sequenceNumber;

        String idText = requestId + "";
        String codeText = code + "";

        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "RES", version + "", idText, codeText }));
        buffer.append("RP ").append(version).append("\r\n");
        String commandLine = buffer.toString();
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
        // Cleared after the request is queued, whether or not a network manager was available.
        CoreControler.responsePending = false;
    }

    /**
     * Same login cleanup as onTimeout (stage 7, dismissing the login dialog), then tells the
     * parser the connection failed; enqueue also calls this when no network manager exists.
     */
    @Override
    public final void onConnectionError(String reason) {
        Log.v("JV", "CONNECTION ERROR " + reason);
        CoreControler.loginStage = 7;
        if (CoreControler.getCurrentActivity() != null
                && CoreControler.getCurrentActivity().getActivityName() == LoginActivity.className
                && ((LoginActivity) CoreControler.getCurrentActivity()).progressDialog != null
                && ((LoginActivity) CoreControler.getCurrentActivity())
                        .progressDialog.isShowing()) {
            LoginActivity.dismissProgressDialog();
        }
        socketWorker.onConnectError();
    }

    /**
     * RDC request naming the target address, the user's nickname and the call type, under a fresh
     * sequence number.
     */
    public final void sendRdcRequest(String email, int type) {
        String version = ++sequenceNumber + "";

        String from = CoreControler.account.getNickname();
        String callRequestType = type + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RDC", version, email, from, callRequestType });
        // Records the target under the same key the request carries, so the entry can be found by
        // that key.
        pendingTexts.put((sequenceNumber + ""), email);
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * ABIN line whose first argument is used both as the leading field and as the request key; no
     * sequence number is drawn.
     */
    public final void sendAbinRequest(String string, int transcodedLength, String word, int repairCount, int x, int y) {
        String commandLine = messageBuilder.joinLine(new String[] { "ABIN", string, transcodedLength + "", word, repairCount + "", x + "", y + "" });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (string);
        enqueue(request);
    }

    /**
     * Reserves an upload: sends RSV with the remark, size and a new media number, then queues the
     * file's chunks right after it.
     */
    public final void sendReserveRequest(String remark, long DataSize, String fileName) {
        String version = ++sequenceNumber + "";

        String dataSizeText = DataSize + "";
        // Both counters advance: for sequenceNumber 9 and mediaSequenceNumber 2 the RSV carries
        // version 10 and media number 3.
        String mediaSeq = ++mediaSequenceNumber + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RSV", version, remark, dataSizeText, mediaSeq });
        Request request = new Request(commandLine.getBytes(), this);
        request.noProxy = true;
        request.key = (sequenceNumber + "");
        enqueue(request);
        // The chunks are queued after the RSV request, and their keys are counted back from the
        // RSV's sequence number.
        this.sendBufferedItems(fileName);
    }

    /**
     * Builds and queues the RASI login. It does nothing while CoreControler.authenticating is
     * true; otherwise it records the start time, sets loginStage 1, clears authenticated and
     * announces state 0 for the contact list screen before sending.
     */
    public final void requestAuthentication(String login, String password) {
        if (CoreControler.authenticating != true) {
            CoreControler.requestStartTime = System.currentTimeMillis();
            CoreControler.loginStage = 1;
            DebugLog.logVerbose("MCCPCMD reqeustAuthentication");
            CoreControler.authenticated = false;
            StringList list = new StringList();
            list.title = (ContactListActivity.className);
            CoreControler.instance.notifyState(0, list);
            // The password field is the result of XorCipher.xorEncode applied to the password with
            // the login, never the raw password.
            String xorEncode = XorCipher.xorEncode(password, login);
            String imei = CoreControler.clientInfo.getDeviceId();
            UserAccount contact = CoreControler.account;
            // Status comes from savedState while the app is paused, else from the account; with no
            // account it is empty and becomes "1" below.
            String status = CoreControler.paused ? Integer.toString(CoreControler.instance.savedState) : contact != null ? Integer.toString(contact.getStatus()) : "";
           
            
            // Device description from the Android Build fields, skipping any that are null or
            // empty; it is text-encoded, and an all-blank result is sent as "0".
            StringBuffer buffer = new StringBuffer();
            if(Build.MODEL != null  && !"".equals(Build.MODEL))
            buffer.append("model:").append(Build.MODEL);
            if(Build.VERSION.SDK != null  && !"".equals(Build.VERSION.SDK))
            buffer.append(" sdk ver:").append(Build.VERSION.SDK);
            if(Build.VERSION.RELEASE != null  && !"".equals(Build.VERSION.RELEASE))
            buffer.append(" release ver:").append(Build.VERSION.RELEASE);
			String deviceInfo = StringUtils.encodeText(buffer.toString());
            
            
            String version = ++sequenceNumber + "";
            // A device id of "0" is sent as an empty field.
            imei = imei.equals("0") ? "" : imei;
            String displayName = contact != null ? StringUtils.encodeText(contact.getNickname()) : "";
            status = !StringUtils.isNotEmpty(status) ? "1" : status;
            // Falls back to "320*240" when no screen resolution is known.
            String resolution = StringUtils.isNotEmpty(CoreControler.screenResolution) ? CoreControler.screenResolution : "320*240";
            deviceInfo = deviceInfo.trim().equals("") ? "0" : deviceInfo;
            String os = CoreControler.clientInfo.getOsName();
            String macAddress = CoreControler.clientInfo.getMacAddress() + "";
            String MCVL_COL_IMG_FMT = "PNG";
            String MCVL_COL_AAV_FMT = "AMR";
            String commandLine = messageBuilder.joinLine(new String[] { "RASI", version, login, xorEncode, imei, displayName, "0", status,
                    "PICA", "201c", "7.1.0.12", resolution, deviceInfo, os, macAddress, MCVL_COL_IMG_FMT,
                    MCVL_COL_AAV_FMT });
            Request request = new Request(commandLine.getBytes(), this);
            request.key = (sequenceNumber + "");
            // Important makes enqueue track the request in CoreControler's pending list; retryable
            // is set on the request for the transport.
            request.important = true;
            request.retryable = true;
            enqueue(request);
            // When queue notices are on, state 9 is raised with the "put in list" text after the
            // request is queued.
            if (CoreControler.showQueueNotice == true) {
                StringList notice = new StringList();
                notice.addString(R.string.putaatinlist);
                CoreControler.instance.notifyState(9, notice);
            }
        }
    }

    /**
     * ROT line with an upload's size and status, followed by an RP line carrying the same new
     * version.
     */
    public final void sendRotRequest(String string, String aux, long uploadedFileSize, int status) {
        String version = ++sequenceNumber + "";

        String uploadedFileSizeContent = uploadedFileSize + "";
        String statusText = status + "";

        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "ROT", version, string, aux, uploadedFileSizeContent, statusText }));
        buffer.append("RP ").append(version).append("\r\n");

        String commandLine = buffer.toString();
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * REGWS registration carrying login, given IMEI, device id from the client info, the
     * XorCipher-encoded password, a fixed birthday and client fields.
     */
    public final void sendRegisterWsRequest(String login, String password, String imei) {
        String version = ++sequenceNumber + "";
        String deviceId = CoreControler.clientInfo.getDeviceId();
        String xorEncode = XorCipher.xorEncode(password, login);
        String birthday = "19890101";
        String MCLVID = "0";
        String commandLine = messageBuilder.joinLine(new String[] { "REGWS", version, login, imei, deviceId, xorEncode, birthday, "PICA",
                "201c", "7.1.0.12", MCLVID });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Chat message built by buildCommandLine with the account's display name and personal message;
     * the account must not be null.
     */
    public final void sendMessage(String local, String remote, String type, String message, String extension) {
        UserAccount contact2 = CoreControler.account;
        local = StringUtils.encodeText(local);
        remote = StringUtils.encodeText(remote);
        int version = ++sequenceNumber;
        String displayName =  contact2.getDisplayName();
        String personalMessage = contact2.getPersonalMessage();
        // Only the local and remote names are encoded here; message + "" turns a null message into
        // the text "null".
        String commandLine = messageBuilder.buildCommandLine(version, displayName, personalMessage, local, remote, type, message + "", extension);
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Sending keep alive signal.
     */
    public final void sendKeepAlive(boolean isTcp) {

        // The heartbeat time is stamped before any checks, so it changes even when the TCP branch
        // below returns without sending.
        CoreControler.lastHeartbeat = System.currentTimeMillis();

        String commandLine = null;
        // Three cases: over HTTP, or over a non-TCP socket, the keep-alive is the RP line from
        // buildRpLine; over TCP it is RP with the session id.
        if (CoreControler.instance.networkManager instanceof HttpNetManager) {
            int seq = ++sequenceNumber;
            commandLine = messageBuilder.buildRpLine(seq);
        } else {
            if(isTcp){
            // On TCP without a session id, nothing is sent and the counter is not advanced.
            if (CoreControler.sessionId == null) {
                return;
            }else{
            int seq =++sequenceNumber;
            String authentication=CoreControler.sessionId;
            commandLine = messageBuilder.joinLine(new String[] { "RP", seq + "", authentication });
            
        }
        } else {
            int seq = ++sequenceNumber;
            commandLine = messageBuilder.buildRpLine(seq);
        }
        }
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        // Keep-alives are marked cached on the Request, unlike the other commands.
        request.cached = true;
        enqueue(request);
    }

    public final void sendRnnsRequest() {
        String from = CoreControler.account.getSignature();
        String version = ++sequenceNumber + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RNNS", version, from });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * AOCR.
     * 
     * @param seq
     *            Integer
     */
    public final void sendAocrRequest(int seq) {
        // Answers with seq + 1 in both the AOCR line and the RP line that follows; the key is the
        // current shared counter, which stays unchanged.
        int value = seq + 1;
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "AOCR", value + "", "0" }));
        buffer.append("RP ").append(value).append("\r\n");
        String commandLine = buffer.toString();
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Requesting the gateway (RQGW), sent directly to the connection manager.
     */
    public final void sendGatewayRequest(final String email) {
        // Sends the RQGW gateway request straight to the network manager, bypassing enqueue, after
        // recording the request time and choosing the transport and server.
        CoreControler.gatewayRequested = true;
        CoreControler.requestStartTime = System.currentTimeMillis();
        // Set only when the given email equals entry 3 of CodeIndex.codeNames.
        CoreControler.specialCodeSelected = CodeIndex.codeNames[3].equals(email);

        String preferredType;
        // In connection mode 3 the transport type is chosen with false and the server is left as
        // is; otherwise it is chosen with true and the server at serverIndex is selected.
        if (CoreControler.connectionMode == 3) {
            preferredType = CoreControler.getTransportType(false);
        } else {
            preferredType = CoreControler.getTransportType(true);
            CoreControler.selectServer(CoreControler.serverIndex);
        }
        String version = ++sequenceNumber + "";

        // Uses the account's email when both the account and its email exist, else a fixed guest
        // address.
        String nextAddress = CoreControler.account != null ? (CoreControler.account.getEmail() != null ? CoreControler.account.getEmail() : "guest@mail.example") : "guest@mail.example";
        String commandLine = messageBuilder.joinLine(new String[] { "RQGW", version, nextAddress, "3.1", "PICA",
                "201c", "7.1.0.12", preferredType });
        // Only the exact text "TCP" turns on TCP; any other type means HTTP for the session.
        if (preferredType.equals("TCP"))
            CoreControler.useTcp = true;
        else{
        	 CoreControler.useTcp = false;
        }
        CoreControler.useHttp = !CoreControler.useTcp; // the session's manager follows the transport asked for
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        // Requests go to AppConfig.serverUrl when a custom server is configured, otherwise to the
        // built-in gateway path.
        if (CoreControler.useCustomServer) {
            request.setPath(AppConfig.serverUrl);
        } else {
            request.setPath("http://gateway.example:9940");
        }
        if (CoreControler.useCustomServer) {
            request.setPath(AppConfig.serverUrl);
        }
        // Marks the request as the gateway request for the transport.
        request.gatewayRequest = true;
        if (CoreControler.instance.networkManager == null) {
            CoreControler.instance.updateNetworkType(0, NetworkManager.getConnectionType(), false);
        }
        // The manager is built with first argument 0 and HTTP false when missing; unlike enqueue
        // there is no check that it now exists.
        CoreControler.instance.networkManager.addRequest(request);
        if (CoreControler.showQueueNotice == true) {
            StringList l1 = new StringList();
            l1.addString(R.string.putinlist);
            CoreControler.instance.notifyState(9, l1);
        }
    }

    /**
     * RBC request naming the target login, the user's nickname and the hide flag as text, with the
     * target stored in pendingTexts under the request key.
     */
    public final void sendBlockRequest(String targetSpaceLogin, int hideOf) {
        String version = ++sequenceNumber + "";

        String from = CoreControler.account.getNickname();
        String remoteNickname = hideOf + "";

        String commandLine = messageBuilder.joinLine(new String[] { "RBC", version, targetSpaceLogin, from, remoteNickname });
        // Same key-to-target record as in sendRdcRequest.
        pendingTexts.put((sequenceNumber + ""), targetSpaceLogin);
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);

    }

    /**
     * RCC contact request; it also queues a Position that ties the action kind to the sequence
     * number used.
     */
    public final void sendAddContact(String email, String action) {
        String version = ++sequenceNumber + "";

        String from = CoreControler.account.getNickname();

        String commandLine = messageBuilder.joinLine(new String[] { "RCC", version, from, email });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        // Row is 0 when action is exactly "add" and 1 for anything else, null included; for "add"
        // on sequence 57 the Position is row 0, column 57.
        int row = !"add".equals(action) ? 1 : 0;
        Position position = new Position();
        position.row = row;
        position.column = sequenceNumber;
        enqueue(request);
        // Added after enqueue, so the entry exists even if no network manager was available.
        CoreControler.pendingList.add(position);

    }

    /**
     * REG registration with the same fields and fixed values as sendRegisterWsRequest, differing
     * only in the command name.
     */
    public final void sendRegisterRequest(String login, String password, String imei) {
        String version = ++sequenceNumber + "";
        String deviceId = CoreControler.clientInfo.getDeviceId();
        String xorEncode = XorCipher.xorEncode(password, login);
        String birthday = "19890101";
        String MCLVID = "0";
        String commandLine = messageBuilder.joinLine(new String[] { "REG", version, login, imei, deviceId, xorEncode, birthday, "PICA",
                "201c", "7.1.0.12", MCLVID });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * RAP photo request with fixed format PNG and a flag of "1".
     */
    public final void sendPhotoRequest() {
        String version = ++sequenceNumber + "";

        String imgFmt = "PNG";
        String alp = "1";
        String commandLine = messageBuilder.joinLine(new String[] { "RAP", version, imgFmt, alp });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * ANCS answer with seq + 1 in both lines, keyed by the unchanged current sequence number.
     */
    public final void sendAncsRequest(int seq) {
        int value = seq + 1;
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "ANCS", value + "", "0" }));
        buffer.append("RP ").append(value).append("\r\n");
        String commandLine = buffer.toString();
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    public final void sendRegisterCommon(String string) {
        // uses the current sequence number without advancing it
        String version = sequenceNumber + "";
        // Because the counter is not advanced, this command shares its version and key with the
        // last numbered command.
        String commandLine = messageBuilder.joinLine(new String[] { "REGCMN", version + "", string });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * AOC line with the email and type only; no version field, and the key is the current counter.
     */
    public final void sendAocRequest(String email, int type) {

        String commandLine = messageBuilder.joinLine(new String[] { "AOC", email, type + "" });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * RSM text message within a session; the text is encoded, the session id is sent as given.
     */
    public final void sendTextMessage(String sessionId, String text) {
        String version = ++sequenceNumber + "";
        text = StringUtils.encodeText(text);
        String commandLine = messageBuilder.joinLine(new String[] { "RSM", version, sessionId, text });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * ROM offline message; only the text is encoded, the other two fields are sent as given.
     */
    public final void sendOfflineMessage(String string, String target, String text) {
        String version = ++sequenceNumber + "";
        text = StringUtils.encodeText(text);
        String commandLine = messageBuilder.joinLine(new String[] { "ROM", version, string, target, text });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Send My profile data to server.
     * 
     */
    public final void sendProfileRequest() {
        // Advances the login stage: from stage 4 to 5, from any other stage to 2.
        if (CoreControler.loginStage != 4)
            CoreControler.loginStage = 2;
        else {
            CoreControler.loginStage = 5;
        }
        String displayName = null;
        String personalMessage = null;
        UserAccount contact = CoreControler.account;
        displayName = contact.getDisplayName();
        personalMessage = contact.getPersonalMessage();
        // Display name and personal message are read before refreshProfile is called, so the
        // values sent are the ones held before the refresh.
        contact.refreshProfile();

        String version = ++sequenceNumber + "";

        // fill up each part
        displayName = !StringUtils.isNotEmpty(displayName) ? "" : displayName;
        personalMessage = !StringUtils.isNotEmpty(personalMessage) ? "" : personalMessage;
        String portrait = contact.getPortraitId() + "";
        String position = "48";
        // A pending nickname, when not empty, takes the place of the account's nickname.
        String nickName = StringUtils.isNotEmpty(CoreControler.instance.pendingNickname) ? CoreControler.instance.pendingNickname : contact.getNickname();
        String commandLine = messageBuilder.joinLine(new String[] { "RPS", version, StringUtils.encodeText(displayName), StringUtils.encodeText(personalMessage), portrait, StringUtils.encodeText(nickName), position });

        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request); 
    }

    /**
     * RCA request with the int argument sent as text.
     */
    public final void sendCallRequest(int string) {
        String version = ++sequenceNumber + "";

        String users = string + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RCA", version, users });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Hands the file to a new FileSendThread bound to this manager and returns at once, without
     * waiting for it.
     */
    public final void sendSndRequest(String fileName) {
        new FileSendThread(this, fileName).start();
    }

    /**
     * ROC request carrying an action type and a URL as given.
     */
    public final void sendRocRequest(String actionType, String url) {
        String version = ++sequenceNumber + "";

        String commandLine = messageBuilder.joinLine(new String[] { "ROC", version, actionType, url });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * ROI request followed by an RP line with the same version.
     */
    public final void sendRoiRequest(String string, String name, String data) {
        String version = ++sequenceNumber + "";

        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "ROI", version, string, name, data }));
        buffer.append("RP ").append(version).append("\r\n");
        String commandLine = buffer.toString();
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
        // Cleared after queueing, so a cancel from an earlier upload no longer stops the chunk
        // loops.
        CoreControler.uploadCancelled = false;
    }

    /**
     * RSPS profile sync: sets loginStage 2, records a sync tag, then sends the profile fields like
     * sendProfileRequest but without the nickname.
     */
    public final void sendProfileSync() {
        CoreControler.loginStage = 2;

        if (CoreControler.pendingSyncTags == null) {
            CoreControler.pendingSyncTags = new Vector();
        }
        // A "0" tag is added for each sync sent; the vector is created on first use.
        CoreControler.pendingSyncTags.add("0");

        String displayName = null;
        String personalMessage = null;
        UserAccount contact = CoreControler.account;
        displayName = contact.getDisplayName();
        personalMessage = contact.getPersonalMessage();
        contact.refreshProfile();

        String version = ++sequenceNumber + "";

        // fill up each part
        displayName = !StringUtils.isNotEmpty(displayName) ? "" : displayName;
        personalMessage = !StringUtils.isNotEmpty(personalMessage) ? "" : personalMessage;
        String portrait = contact.getPortraitId() + "";
        String position = "48";
        String commandLine = messageBuilder.joinLine(new String[] { "RSPS", version, StringUtils.encodeText(displayName), StringUtils.encodeText(personalMessage), portrait, position});

        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * ARN answer that uses seq as given, keyed by the current counter, which stays unchanged.
     */
    public final void sendArnRequest(int seq) {
        String commandLine = messageBuilder.joinLine(new String[] { "ARN", seq + "", "0" });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * RGA.
     * 
     * @param groupID
     *            String
     */
    public final void sendRgaRequest(String groupID) {
        // RGA request for a group id under a new version.
        String version = ++sequenceNumber + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RGA", version, groupID });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * RCI, appended to the pending buffer instead of being sent.
     * 
     * @param groupID
     *            String
     * @param nickNames
     *            String
     * @param friendEmail
     *            String
     */
    public final void appendCommandToBuffer(String groupID, String nickNames, String friendEmail) {
        // Draws a new version for each RCI, so a batch of three appended after sequence 30 carries
        // 31, 32 and 33, each followed by its own RP line.
        int version = ++sequenceNumber;


        StringBuffer buffer = new StringBuffer();
        buffer.append(messageBuilder.joinLine(new String[] { "RCI", version + "", groupID, "32", nickNames, friendEmail }));

        buffer.append("RP ").append(version).append("\r\n");

        String commandLine = buffer.toString();
        // Throws NullPointerException when beginSync has not run, since pendingBuffer starts null.
        this.pendingBuffer.append(commandLine);

    }

    /**
     * Sends RLO through processRequest on the network manager rather than enqueue, with the
     * connection marked for reuse, after setting loggingOut.
     */
    public final void sendLogout() {
        int seq = ++sequenceNumber;
        String commandLine = messageBuilder.joinLine(new String[] { "RLO", seq + "" });

        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        // loggingOut is set before the manager check, so it stays set even when no manager can be
        // built and nothing is sent.
        request.reuseConnection = true;
        CoreControler.loggingOut = true;
        
        if (CoreControler.instance.networkManager == null) {
            CoreControler.instance.updateNetworkType(1, NetworkManager.getConnectionType(), CoreControler.useHttp);
        }
        if (CoreControler.instance.networkManager != null) {
            // With no manager, the logout is dropped silently; unlike enqueue it does not report a
            // connection error.
            CoreControler.instance.networkManager.processRequest(request);
        }
    }

    /**
     * ACR, answering a pushed contact list (RCR).
     */
    public final void sendGroupRequest(int seq) {
        // Delegates to sendAcrRequest, so the answer carries seq + 1.
        sendAcrRequest(seq);
    }

    /**
     * Once the gateway has named the HTTP session server: signs the stored account in when it
     * logs in automatically, as checkOnline does on TCP.
     */
    public final void connect() {
        // Passes the account id and contact id to the controller as object 39, only for a local
        // account that has both ids; otherwise it does nothing.
        UserAccount contact = CoreControler.account;
        if (contact != null && contact.isLocal() && contact.getAccountId() != null && contact.getContactId() != null) {
            CoreControler.instance.onObjectReceived(39, new Object[] {contact.getAccountId(), contact.getContactId()});
        }
    }

    /**
     * ACR answer: the local seq is incremented once and that value is both the line's version and
     * the key, e.g. seq 7 gives "ACR 8 0" keyed "8"; the shared counter is untouched.
     */
    public final void sendAcrRequest(int seq) {
        String commandLine = messageBuilder.joinLine(new String[] { "ACR", (++seq) + "", "0" });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (seq + "");
        enqueue(request);
    }

    /**
     * RSI request for an email; after queueing, the status manager's state is set to "2".
     */
    public final void sendRsiRequest(String email) {
        String version = ++sequenceNumber + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RSI", version, email });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
        CoreControler.instance.statusManager.setState("2");
    }

    /**
     * Starts a fresh batch, discarding anything appended since the last beginSync.
     */
    public final void beginSync() {
        this.pendingBuffer = new StringBuffer();
    }

    /**
     * ARV answer using seq as given, keyed by the current counter.
     */
    public final void sendArvRequest(int seq) {
        String commandLine = messageBuilder.joinLine(new String[] { "ARV", seq + "", "0" });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * RSB request for a session id under a new version.
     */
    public final void sendTagRequest(String sessionId) {
        String version = ++sequenceNumber + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RSB", version, sessionId });

        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Sends the collected RCI lines as one keep-alive request keyed by the current counter, which
     * after appending equals the last RCI's version. The buffer is not cleared, so beginSync must
     * run before the next batch.
     */
    public final void endSync() {
        // A batch that is empty or only whitespace is not sent.
        if (!"".equals(this.pendingBuffer.toString().trim())) {
            Request request = new Request(this.pendingBuffer.toString().getBytes(), this);
            request.keepAlive = true;
            request.key = (sequenceNumber + "");
            enqueue(request);

        }

    }

    /**
     * RCM request with a single field under a new version.
     */
    public final void sendRcmRequest(String string) {
        String version = ++sequenceNumber + "";
        String commandLine = messageBuilder.joinLine(new String[] { "RCM", version, string });
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Image request built by buildCommandLine with empty local and remote names, format JPG, the
     * given code version and a new media number; the account must not be null.
     */
    public final void sendImageRequest(String codeVersion) {
        UserAccount contact = CoreControler.account;
        int version = ++sequenceNumber;
        String displayName = contact.getDisplayName();
        String personalMessage = contact.getPersonalMessage();
        String imgFmt = "JPG";
        codeVersion = codeVersion + "";
        // Takes the next media number, shared with sendReserveRequest.
        String alp = ++mediaSequenceNumber + "";
        String commandLine = messageBuilder.buildCommandLine(version, displayName, personalMessage, "", "", imgFmt, codeVersion, alp);
        Request request = new Request(commandLine.getBytes(), this);
        request.key = (sequenceNumber + "");
        enqueue(request);
    }

    /**
     * Public twin of sendBufferedItems: queues the file's chunks without an RSV first, using the
     * same cancel check and counting-back keys.
     */
    public final void sendQueuedItems(String fileName) {
        this.requestBuffer.splitFile(fileName);
        int arrayLength = FileChunker.chunks.size();
        for (int loop = 0; loop < arrayLength; ++loop) {
            if (CoreControler.uploadCancelled == true) {
                FileChunker.chunks.clear();
                return;
            }
            byte[] requestData = this.requestBuffer.pollChunk();
            Request request = new Request(requestData, this);
            request.noProxy = true;
            // With sequenceNumber 10 and 4 chunks the keys are 7, 8, 9 and 10.
            request.key = (sequenceNumber - arrayLength + loop + 1) + "";
            enqueue(request);
        }
        FileChunker.chunks.clear();
    }
}
