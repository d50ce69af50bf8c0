/*
 * Parses the server's line-based protocol from raw socket bytes and applies each reply to the
 * shared CoreControler state: roster groups and contacts, chat sessions, login stage, profile and
 * file transfers. onDataReceived cuts buffers into CRLF-terminated lines, and parseCommand splits
 * each line into unescaped fields and switches on the command's CodeIndex index. After command 4,
 * a binary block is copied into a FileTransfer from fileTransfers, and finishFileTransfer hands it
 * on when complete. Non-zero state codes go to handleError, which may throw
 * CmdNeedResendException; the unread bytes are then kept in pendingBytes for the next call. The
 * class also implements DownloadListener, so roster, feature-notes, config and picture downloads
 * come back through onSuccess and are told apart by task id.
 */
package cn.syvilor.messenger.protocol;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.ContactInfoActivity;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.activity.LoginActivity;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.RegisterActivity;
import cn.syvilor.messenger.activity.SessionListActivity;
import cn.syvilor.messenger.constants.CodeIndex;
import cn.syvilor.messenger.constants.ErrorMessages;
import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.download.DownloadListener;
import cn.syvilor.messenger.download.DownloadManager;
import cn.syvilor.messenger.listener.ResponseListener;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.AvatarInfo;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ChatMessage;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ClientInfo;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.model.FileTransfer;
import cn.syvilor.messenger.model.PersonalContact;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.protocol.exception.CmdNeedResendException;
import cn.syvilor.messenger.protocol.http.HttpNetManager;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.FileChunker;
import cn.syvilor.messenger.support.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every instance shares the static fields and the CoreControler statics. All results reach the
 * single listener, and the integer codes passed with them are interpreted on the listener's side.
 */
public final class MccpParser implements DownloadListener {
    /**
     * Upload progress counter. Command 38 adds FileChunker.getPercentPerChunk() for each
     * acknowledged chunk that carries the current media sequence number. It is reset to 0 when an
     * upload is accepted (command 31), when a voice send ends (command 34) and when handleError
     * handles a failed command 31. Being static, it can be read without a parser reference.
     */
    public static float transferredBytes;
    /**
     * When set, onDataReceived copies raw bytes into the FileTransfer named by currentTransferId
     * instead of scanning for CRLF. Command 4 sets it, and it is cleared once the block's owed
     * byte count reaches zero. parseCommand also clears it before handling any command other than
     * codeNames[38].
     */
    public static boolean inBinaryBlock = false;
    /**
     * Pending incoming transfers, keyed by the string a later command 4 names as its file id. That
     * string is the file id for commands 3, 6 and 50, and the file name for commands 29, 35 and
     * 36. finishFileTransfer removes an entry only after its kind's handling found its target, so
     * an incomplete transfer, or one whose target was missing, stays in the table.
     */
    public static Hashtable fileTransfers = new Hashtable<>();
    /**
     * Opened by handleConfig under prefsName and used as the cache for feature notes. onSuccess
     * writes to it for the feature task, so that path needs handleConfig to have run first.
     */
    private SharedPreferences prefs;
    /**
     * Byte length announced by command 47 for the roster download. onSuccess parses the downloaded
     * roster only when the received data has exactly this length.
     */
    private int downloadLength;
    /**
     * File id from the last command 4. onDataReceived and finishFileTransfer both look up the
     * transfer through it, so it has to stay the same until the current block has been fully
     * copied.
     */
    private String currentTransferId;
    /**
     * Created on the first handleError call and then reused to map numeric state codes to message
     * text.
     */
    private ErrorMessages stateCodes;
    /**
     * Contact that the pending voice (command 29) or avatar (command 36) transfer belongs to.
     * finishFileTransfer reads it when the block completes, and the avatar path clears it
     * afterwards. Command 14's busy handling also dispatches it. A second announcement before the
     * first block completes replaces it.
     */
    private String currentContactId;
    /**
     * Shared download manager, built with the proxy flag from HttpNetManager.proxy. handleConfig
     * creates it when absent, while command 47 and the forced-upgrade path replace it. Every
     * download started through it reports back to this parser.
     */
    private DownloadManager downloader;
    /**
     * These four task ids (feature notes, roster, config, contact-list picture) are compared in
     * onSuccess and onFailed to tell which download finished. Each holds 0 until its download is
     * started.
     */
    private int featureTaskId;
    private int downloadTaskId;
    private int configTaskId;
    private int adTaskId;
    /**
     * Picture entry built by command 27 with its type and link. onSuccess adds the decoded image
     * when adTaskId finishes and publishes the entry as CoreControler.instance.adInfo.
     */
    private CoreControler.AdInfo pendingAd;
    /**
     * Fields of the last config command (index 0). They are kept because onSuccess builds the
     * upgrade prompt from them when the feature notes arrive, long after handleConfig has
     * returned.
     */
    private String[] cmd;
    /**
     * Holds either the tail of the last buffer that had no CRLF yet, or the unparsed rest of a
     * buffer whose command asked for a resend. onDataReceived puts these bytes in front of the
     * next buffer. onTimeout and onConnectError drop them so that a new connection does not start
     * with stale data.
     */
    private byte[] pendingBytes = null;
    /**
     * Preferences file for cached feature notes, whose keys are built from the notes' download
     * location.
     */
    private String prefsName = "cn.syvilor.updateFeature";
    /**
     * Last chat line that handleSessionEntries appended to an existing session.
     */
    private ChatLine sessionMessage = null;
    /**
     * Line that recordMessage added or extended. It is kept between calls so that consecutive text
     * messages can be merged into one line.
     */
    private ChatLine pendingMessage = null;
    /**
     * Kind codes stored on each FileTransfer. finishFileTransfer switches on the literal values 1
     * to 6, so changing a value here also means changing its case there.
     */
    final int transferKindNone;
    final int transferKindRegister;
    final int transferKindSelfIcon;
    final int transferKindFile;
    final int transferKindVoice;
    final int transferKindAvatar;
    final int transferKindCancel;
    /**
     * Receives every result. Code 0 carries a StringList addressed by its title (and sometimes
     * subtitle) to a screen; 7 carries message text; 10 carries an empty or title first item, a
     * text item and further values.
     */
    private ResponseListener listener;

    /**
     * Besides fixing the kind codes, this fills CodeIndex's name-to-index table. handleError and
     * parseCommand use that table to choose their switch cases, so it must be filled before the
     * first buffer is parsed.
     */
    public MccpParser(ResponseListener listener) {
        transferKindNone = 0;
        transferKindRegister = 1;
        transferKindSelfIcon = 2;
        transferKindFile = 3;
        transferKindVoice = 4;
        transferKindAvatar = 5;
        transferKindCancel = 6;
        this.listener = listener;
        CodeIndex.populateIndex();
    }

    /**
     * Refreshes the conversation screen after a chat item was recorded. Only the name C_F_REC is
     * forwarded as an item; any other name, including the empty string used for text, produces a
     * title-only refresh.
     */
    private void sendFileRecordNotice(String protocolName) {
        StringList notice = new StringList();
        notice.title = ConversationActivity.className;
        if ("C_F_REC".equals(protocolName)) {
            notice.items.add("C_F_REC");
        }
        listener.onResultReceived(0, notice);
    }

    /**
     * Turns a non-zero state code into UI feedback and session changes. Every call first clears
     * the pending sync tags and sets loginStage to 7. It then maps the code to a message, falling
     * back to "Error", and reacts according to the command index. Codes 2400 and 2500 then throw
     * CmdNeedResendException, and 2507 re-requests presence or returns to the login screen. A
     * non-numeric code throws NumberFormatException to the caller.
     */
    private void handleError(String command, String transactionId,
            String stateCode) {

        int code;

        if (stateCodes == null) {
            stateCodes = new ErrorMessages();
        }

        // These resets apply to failures of every command, not only login commands, so any error
        // leaves loginStage at 7.
        CoreControler.pendingSyncTags = null;
        CoreControler.loginStage = 7;
        // Code 2003 leaves the login progress dialog open; case 7 below decides what happens to
        // the session for that code.
        boolean loginOtherDevice = false;
        if ("2003".equals(stateCode)) {
            loginOtherDevice = true;
        }

        if (!loginOtherDevice) {
            if (CoreControler.currentActivity() != null) {
                if (CoreControler.currentActivity().getActivityName() == LoginActivity.className) {
                    if (((LoginActivity) CoreControler.currentActivity()).progressDialog != null) {
                        if (((LoginActivity) CoreControler.currentActivity()).progressDialog.isShowing()) {
                            LoginActivity.dismissProgressDialog();
                        }
                    }
                }
            }
        }

        // A malformed code stops handling here, before any per-command reaction.
        code = Integer.parseInt(stateCode);
        String stateMessage = stateCodes.getMessage(Integer.parseInt(stateCode));

        if (!StringUtils.hasText(stateMessage)) {
            stateMessage = "Error";
        }
        Log.e("MCCP State Code", stateMessage);
        // The cases use the same indexes that parseCommand switches on. Most cases show nothing
        // for 2400 and 2500, because those two codes end in the resend thrown after the switch.
        switch (CodeIndex.getCodeIndex(command)) {
            case 0:
                if (!isNetworkError(code)) {
                    // Config errors are retried while the shared counter stays positive. Starting
                    // from 3, the first two errors (3→2, 2→1) request the config again through
                    // object code 0, and the third (1→0) shows the message. After a successful
                    // config the counter is -1, so the next error goes to -2 and shows the message
                    // at once.
                    if (--CoreControler.retryCount > 0) {
                        listener.onObjectReceived(0, null);
                        break;
                    }
                    StringList msg = new StringList();
                    msg.items.add(stateMessage);
                    listener.onResultReceived(7, msg);
                    listener.onResultReceived(0, msg);
                }
                break;
            case 3:
            case 4:
            // Errors for these commands produce no message; only the resend and 2507 handling
            // after the switch still apply.
            case 38:
                break;
            // This case assumes the register screen is current, since any other activity makes the
            // cast throw ClassCastException. The dialog is closed even for network codes.
            case 5: {
                ((RegisterActivity) CoreControler.currentActivity()).closeDialog();
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.title = RegisterActivity.className;
                    errorMsg.items.add(stateMessage);
                    listener.onResultReceived(0, errorMsg);
                }
                break;
            }
            case 6:
                if (!isNetworkError(code)) {
                    StringList msg = new StringList();
                    msg.items.add(stateMessage);
                    listener.onResultReceived(7, msg);
                }
                break;
            case 7:
                if (!isNetworkError(code)) {
                    // Returning also skips the resend and 2507 handling after the switch, so
                    // errors for this command are dropped entirely while disconnected.
                    if (!CoreControler.connected) {
                        return;
                    }
                    DebugLog.debug("AP 2003 1");
                    if ("2003".equals(stateCode)) {
                        DebugLog.debug("AP 2003 2");
                        // A logged-in session recovers instead of signing out. The session is
                        // reset and presence is requested through dispatch 39, and
                        // presenceRequested keeps repeated 2003 replies from requesting it again.
                        if (CoreControler.loggedIn) {
                            DebugLog.debug("AP 2003 3");
                            if (!CoreControler.presenceRequested) {
                                DebugLog.debug("AP 2003 5");
                                CoreControler.resetSession();
                                CoreControler.instance.dispatch(39, new Object[] {
                                        CoreControler.account.getAccountId(), CoreControler.account.getContactId()});
                                CoreControler.presenceRequested = true;
                            }
                            DebugLog.debug("AP 2003 5");
                            break;
                        }
                        DebugLog.debug("AP 2003 6");
                        // Not logged in and not paused: nothing happens.
                        if (!CoreControler.paused) {
                            DebugLog.debug("AP 2003 7");
                            return;
                        }
                        DebugLog.debug("AP 2003 8");
                        // Result code 5 for the login screen is sent only when another screen is
                        // showing. The message, the removal of handler message 3 and the
                        // parserStarted reset happen either way, so the next successful sign-in
                        // starts the parser again.
                        if (CoreControler.currentActivity().getActivityName() != LoginActivity.className) {
                            StringList errorMsg = new StringList();
                            errorMsg.title = LoginActivity.className;
                            listener.onResultReceived(5, errorMsg);
                        }
                        DebugLog.debug("AP 2003 9");
                        StringList errorMsg = new StringList();
                        errorMsg.title = LoginActivity.className;
                        errorMsg.items.add(stateMessage);
                        listener.onResultReceived(7, errorMsg);
                        CoreControler.mainHandler.removeMessages(3);
                        CoreControler.parserStarted = false;
                        DebugLog.debug("AP 2003 10");
                    }
                }
                break;
            // Dialog items: an empty first item, the error text with the re-input hint appended,
            // and 0. This is the same layout command 8 uses for success.
            case 8:
                if (!isNetworkError(code)) {
                    StringList msg = new StringList();
                    msg.items.add("");
                    msg.items.add(stateMessage + "," + CoreControler.instance.getApplicationContext().getString(R.string.fail_addContact_reqInput));
                    msg.items.add(0);
                    listener.onResultReceived(10, msg);
                }
                break;
            case 10:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.delete_user_fail) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            case 13:
                if (!isNetworkError(code)) {
                    // Any non-network error on this command marks the open chat with status 3 and
                    // asks for a resend. Because of the throw, the handling after the switch never
                    // runs for this command.
                    if (CoreControler.currentContact != null) {
                        CoreControler.currentContact.status = 3;
                    }
                    CmdNeedResendException ce = new CmdNeedResendException(transactionId);
                    ce.cmd = command;
                    throw ce;
                }
                break;
            case 14:
                if (!isNetworkError(code)) {
                    // Code 2513 marks the open chat busy and dispatches 9 with currentContactId
                    // before asking for a resend. Other codes only show the send-failure text.
                    if ("2513".equals(stateCode)) {
                        if (CoreControler.currentContact != null) {
                            CoreControler.currentContact.markBusy();
                            CoreControler.instance.dispatch(9, new Object[] {currentContactId});
                        }
                        CmdNeedResendException ce = new CmdNeedResendException(transactionId);
                        ce.cmd = command;
                        throw ce;
                    } else {
                        StringList errorMsg = new StringList();
                        errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.fail_sendMsg) + stateMessage);
                        listener.onResultReceived(7, errorMsg);
                    }
                }
                break;
            case 15:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.fail_sendOffMsg) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            case 16:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.fail_endConversation) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            case 22:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.fail_getConverMember) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            case 24:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.title = LoginActivity.className;
                    errorMsg.items.add(stateMessage);
                    listener.onResultReceived(0, errorMsg);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            case 25:
            case 26:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.changestatuserror) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            // Requires currentFileTransfer to be set. Type 64 is the value command 31 assigns to a
            // declined offer, and the C_F_REC refresh makes the conversation redraw the transfer
            // line.
            case 31:
                if (!isNetworkError(code)) {
                    CoreControler.currentFileTransfer.setType(64);
                    StringList cancelText = new StringList();
                    cancelText.title = ConversationActivity.className;
                    cancelText.items.add("C_F_REC");
                    listener.onResultReceived(0, cancelText);
                    listener.onResultReceived(7, cancelText);
                    transferredBytes = 0.0F;
                }
                break;
            // Same as the case above, except that the upload progress counter is left as it is.
            case 33:
                if (!isNetworkError(code)) {
                    CoreControler.currentFileTransfer.setType(64);
                    StringList cancelText = new StringList();
                    cancelText.title = ConversationActivity.className;
                    cancelText.items.add("C_F_REC");
                    listener.onResultReceived(0, cancelText);
                    listener.onResultReceived(7, cancelText);
                }
                break;
            case 34:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.send_voice_fail) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            case 36:
                break;
            case 37:
                if (!isNetworkError(code)) {
                    StringList errorMsg = new StringList();
                    errorMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.block_user_fail) + stateMessage);
                    listener.onResultReceived(7, errorMsg);
                }
                break;
            // Register-screen errors are reported even for network codes. This one puts "42" in
            // front of the message, while command 43 sends the plain message.
            case 42: {
                StringList errorMsg = new StringList();
                errorMsg.title = RegisterActivity.className;
                errorMsg.items.add("42" + stateMessage);
                listener.onResultReceived(0, errorMsg);
                break;
            }
            case 43: {
                StringList errorMsg = new StringList();
                errorMsg.title = RegisterActivity.className;
                errorMsg.items.add(stateMessage);
                listener.onResultReceived(0, errorMsg);
                break;
            }
            // Clearing presenceSent lets checkOnline and command 45 send a presence request again.
            case 44:
                if (!isNetworkError(code)) {
                    CoreControler.presenceSent = false;
                    CoreControler.loginSent = false; // the next tap signs in again
                    // Code 2802 additionally sends result code 5 to the login screen before the
                    // message.
                    if ("2802".equals(stateCode)) {
                        StringList logout = new StringList();
                        logout.title = LoginActivity.className;
                        listener.onResultReceived(5, logout);
                    }
                    StringList errorMsg = new StringList();
                    errorMsg.title = LoginActivity.className;
                    errorMsg.items.add(stateMessage);
                    listener.onResultReceived(7, errorMsg);
                    listener.onResultReceived(0, errorMsg);
                }
                break;
            default: {
                StringList errorMsg = new StringList();
                errorMsg.items.add(stateMessage);
                listener.onResultReceived(7, errorMsg);
                break;
            }
        }
        // The cases above stayed silent for these two codes. Throwing here makes onDataReceived
        // keep the unread bytes and pass the exception on, so the command with this transaction id
        // can be sent again.
        if ("2400".equals(stateCode) || "2500".equals(stateCode)) {
            DebugLog.debug(stateCode + " error find");
            CmdNeedResendException e = new CmdNeedResendException(transactionId);
            e.cmd = command;
            throw e;
        }
        // When logged in, code 2507 requests presence again with the account and contact ids.
        // Otherwise it returns to the login screen, shows the message and removes handler message
        // 3, but does not reset parserStarted the way the 2003 path does.
        if ("2507".equals(stateCode)) {
            if (CoreControler.loggedIn) {
                CoreControler.instance.dispatch(39, new Object[] {
                        CoreControler.account.getAccountId(), CoreControler.account.getContactId()});
            } else {
                if (CoreControler.currentActivity().getActivityName() != LoginActivity.className) {
                    StringList errorMsg = new StringList();
                    errorMsg.title = LoginActivity.className;
                    listener.onResultReceived(5, errorMsg);
                }
                StringList errorMsg = new StringList();
                errorMsg.title = LoginActivity.className;
                errorMsg.items.add(stateMessage);
                listener.onResultReceived(7, errorMsg);
                CoreControler.mainHandler.removeMessages(3);
            }
        }
    }

    /**
     * The two codes that handleError answers with a resend instead of a message.
     */
    private static boolean isNetworkError(int ec) {
        return ec == 2400 || ec == 2500;
    }

    /**
     * Sets the feature-check interval from a reply whose status field is "0": for "X 7 0 5" the
     * interval becomes 5. Any other status, a missing fourth field or a non-numeric one falls back
     * to 10, because those exceptions are caught. Fewer than three fields throws before the try.
     */
    private static void applyFeatureCheckInterval(String[] fields) {
        if ("0".equals(fields[2])) {
            try {
                CoreControler.featureCheckInterval = Integer.parseInt(fields[3]);
                return;
            } catch (Exception ignored) {
            }
        }
        CoreControler.featureCheckInterval = 10;
    }

    /**
     * Applies remarks from a line of the form name, id, count, then "contactId,remark" entries.
     * The count only gates the work: when it is positive, every remaining token is processed, and
     * tokens without a comma are skipped. Contacts are saved whenever at least one entry had a
     * remark, even if no contact matched, and post 7 goes out for any positive count.
     */
    private static void applyNickNames(String data) {
        String[] parts = data.split(" ");

        boolean nickNameSet = false;
        int fieldCount = Integer.parseInt(parts[2]);
        if (fieldCount > 0) {
            if (parts.length > 3) {
                for (int i = 3; i < parts.length; i++) {
                    String[] temp = parts[i].split(",");
                    String cid = temp[0];
                    if (temp.length >= 2) {
                        String nickName = StringUtils.unescapeField(temp[1]);
                        Buddy contact = null;
                        // Only the first group that holds the id is used; entries for the same id
                        // in other groups are not looked at.
                        for (ContactRegistry group : (Collection<ContactRegistry>) CoreControler.groupMap.values()) {
                            contact = (Buddy) group.contacts.get(cid);
                            if (contact != null) {
                                break;
                            }
                        }
                        if (contact != null) {
                            DebugLog.debug("--------------Set NickName For " + contact.getAlias() + "-----------------");
                            contact.setRemark(nickName);
                            contact.changed = true;
                        }
                        nickNameSet = true;
                    }
                }
            }
            if (nickNameSet) {
                ChatController.saveContacts();
                if (CoreControler.account != null) {
                    CoreControler.chatDatabase.saveContact(CoreControler.account);
                }
            }
            CoreControler.instance.post(7, null);
        }
    }

    /**
     * Handles one CRLF-terminated line. Three commands carrying sections are recognised by prefix
     * and parsed from the whole string. All others are matched by their first field through
     * CodeIndex; parts[1] is then the transaction id and parts[2] usually the state code, where
     * "0" means success.
     */
    private void parseCommand(byte[] data) {

        String command = "";
        try {
            // Trimming removes the CRLF that onDataReceived leaves on each line. If decoding
            // fails, the command stays empty and the line is dropped.
            command = new String(data, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            DebugLog.logException(e);
        }

        if (!StringUtils.hasText(command)) {
            return;
        }
        DebugLog.info("[Received] " + command);
        // The split uses single spaces, so an empty value between two spaces becomes an empty
        // field, and several cases test fields against "". Unescaping happens after the split, so
        // escapes never change the number of fields.
        String[] parts = command.split(" ");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = StringUtils.unescapeField(parts[i]);
        }
        // parseRcr receives the raw line because it cuts the line by section markers itself. The
        // second field is then reported as an integer with object code 4; a non-numeric field is
        // only printed.
        if (parts[0].startsWith(CodeIndex.codeNames[2])) {
            parseRcr(command);
            try {
                listener.onObjectReceived(4, new Object[] {Integer.valueOf(Integer.parseInt(parts[1]))});
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Roster change line: a header field followed by five marker-delimited sections. Each
        // section starts at its marker's index plus one, so an absent marker gives 0, and each
        // section runs up to the next marker. In "XXXXX 1 GA a b g1,Work GU ..." the header is
        // "1", and the GA section splits into GA, a, b, g1,Work.
        if (parts[0].startsWith(CodeIndex.codeNames[46])) {
            CoreControler.rcrInProgress = true;
            int groupd_start = command.indexOf(" ", 5) + 1;
            int contactd_start = command.indexOf(" GA ") + 1;
            int contactu_start = command.indexOf(" GU ") + 1;
            int removec_start = command.indexOf(" CA ") + 1;
            int removeg_start = command.indexOf(" CU ") + 1;
            int nickname_start = command.indexOf(" CGD ") + 1;
            String groupd = "", contactd = "", contactu = "", removec = "", removeg = "", nickname = "";
            if (groupd_start > 0) {
                groupd = command.substring(groupd_start, contactd_start);
            }
            if (contactu_start > 0) {
                contactd = command.substring(contactd_start, contactu_start);
            }
            if (removec_start > 0) {
                contactu = command.substring(contactu_start, removec_start);
            }
            if (removeg_start > 0) {
                removec = command.substring(removec_start, removeg_start);
            }
            if (nickname_start > 0) {
                removeg = command.substring(removeg_start, nickname_start);
            }
            if (command.length() > 0) {
                nickname = command.substring(nickname_start, command.length());
            }
            // The header must be numeric, or parseInt throws. Every split section keeps its marker
            // and two leading fields, which the handlers skip by starting at index 2; a length
            // above 2 therefore means at least one entry.
            String header = groupd.trim();
            boolean hasChanges = false;
            String[] delContacts = removec.split(" ");
            String[] addContacts = contactd.split(" ");
            String[] delGroups = removeg.split(" ");
            String[] addGroups = contactu.split(" ");
            String[] nicknames = nickname.split(" ");

            // Header 1 replaces the whole group table with only the account's default group, so
            // the sections that follow rebuild the roster from scratch. Event 4 carries the
            // account id.
            if (Integer.parseInt(header) == 1) {
                CoreControler.groupMap.clear();
                ContactRegistry group =
                        new ContactRegistry(
                                "_msnv7_default_group_"
                                        + CoreControler.account.getAccountId(),
                                CoreControler.instance.getApplicationContext().getString(R.string.otherContacts));
                CoreControler.groupMap.put(group.getName(), group);
                listener.onEventReceived(4, new Object[] {CoreControler.account.getAccountId()});
            }
            // GA and GU entries create or rename groups, and GU also dispatches ADG. CA and CU
            // entries add or update contacts in the nine-field layout, and CU also puts existing
            // contacts without groups into the default group. CGD entries remove one group or some
            // contacts. After each contact section, refreshGroups runs.
            if (addContacts.length > 2) {
                addContactsToGroups(addContacts);
                hasChanges = true;
            }
            if (addGroups.length > 2) {
                applyGroupAdds(addGroups);
                hasChanges = true;
            }
            if (delContacts.length > 2) {
                applyContactUpdatesExtended(delContacts);
                hasChanges = true;
                CoreControler.refreshGroups();
            }
            if (delGroups.length > 2) {
                applyContactsChanged(delGroups);
                hasChanges = true;
                CoreControler.refreshGroups();
            }
            if (nicknames.length > 2) {
                removeGroupMembers(nicknames);
                hasChanges = true;
            }
            // The synchronized block makes the parserStarted check and set atomic with respect to
            // other calls on this parser, so result code 3 goes out once per started session.
            if (hasChanges) {
                CoreControler.listDirty = true;
                synchronized (this) {
                    DebugLog.debug("begin synchronized MCCPParser ROCR");
                    if (!CoreControler.parserStarted) {
                        listener.onResultReceived(3, null);
                        CoreControler.parserStarted = true;
                    }
                    DebugLog.debug("after synchronized MCCPParser ROCR");
                }
                requestContactListRefresh();
            }
            return;
        }
        // Nickname line; handled on the raw line because applyNickNames splits and unescapes it
        // itself.
        if (parts[0].startsWith(CodeIndex.codeNames[49])) {
            applyNickNames(command);
            return;
        }
        // From here on, command holds only the command name, and all data is read from parts.
        command = parts[0];
        // Any command other than codeNames[38] ends binary mode before its own handling. Case 4
        // turns binary mode back on after this point.
        if (!CodeIndex.codeNames[38].equals(command)) {
            inBinaryBlock = false;
        }

        switch (CodeIndex.getCodeIndex(command)) {
            // Each case number here selects the same command's reaction in handleError.
            case 0:
                handleConfig(parts);
                return;
            case 1:
                // Needs five fields: serial number, server address, reset flag and conversion
                // type. Reset 1 rebuilds the group table as the roster change line does.
                // Conversion type 0 sets loginStage to 4; any other value sets 3 unless the stage
                // is already 4 or higher, in which case the stage is kept.
                if (parts.length >= 5) {
                    UserAccount self = CoreControler.account;
                    listener.onEventReceived(7, null);
                    int resetStatus = Integer.parseInt(parts[3]);
                    if (resetStatus == 1) {
                        CoreControler.groupMap.clear();
                        ContactRegistry group =
                                new ContactRegistry(
                                        "_msnv7_default_group_"
                                                + CoreControler.account.getAccountId(),
                                        CoreControler.instance.getApplicationContext().getString(R.string.otherContacts));
                        CoreControler.groupMap.put(group.getName(), group);
                        listener.onEventReceived(4,
                                new Object[] {self.getAccountId()});
                    }
                    String serialNumber = parts[1];
                    CoreControler.instance.serverAddress = parts[2];
                    CoreControler.instance.conversionType = Integer.parseInt(parts[4]);
                    CoreControler.conversionStep = 1;
                    if (Integer.parseInt(parts[4]) == 0) {
                        CoreControler.loginStage = 4;
                    } else {
                        if (CoreControler.loginStage < 4) {
                            CoreControler.loginStage = 3;
                        }
                    }

                    listener.onObjectReceived(3, new Object[] {Integer.valueOf(Integer
                            .parseInt(serialNumber))});
                }
                return;
            case 3:
                // On success, the session id is stored and a transfer is registered under the file
                // id in parts[6], with the length from parts[5]. The following command 4 and
                // binary block fill that transfer, and its kind routes the completed transfer to
                // the register screen.
                if (parts[2].equals("0")) {
                    CoreControler.sessionId = parts[3];
                    int da_len = Integer.parseInt(parts[5]);
                    String fileId = parts[6];
                    FileTransfer transfer = new FileTransfer(parts[1], fileId, da_len);
                    transfer.setKind(transferKindRegister);
                    fileTransfers.put(fileId, transfer);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 4:
                // Announces a binary block of parts[5] bytes for the file id in parts[2].
                // onDataReceived reads getPriority() as the number of bytes still owed, and the
                // transaction id becomes the file name that finishFileTransfer reports. The file
                // id is expected to be registered by an earlier command, because the following
                // bytes are copied into the transfer found under it.
                if (parts.length >= 6) {
                    String transactionId = parts[1];
                    int total = Integer.parseInt(parts[4]);
                    int priority = Integer.parseInt(parts[5]);
                    String fileId = parts[2];
                    FileTransfer transfer = (FileTransfer) fileTransfers.get(fileId);
                    if (transfer != null) {
                        transfer.setTotalLength(total);
                        transfer.setSpeed(total);
                        transfer.setPriority(priority);
                        transfer.setSequence(priority);
                        transfer.setFileName(transactionId);
                    }
                    currentTransferId = fileId;
                    // From now on, the bytes after this line go into the transfer. parts[4] was
                    // stored as both total length and speed.
                    inBinaryBlock = true;
                    if (CoreControler.currentContact != null) {
                        StringList proList = new StringList();
                        proList.title = ConversationActivity.className;
                        proList.items.add("C_F_PRO2");
                        proList.items.add(fileId);
                        listener.onResultReceived(0, proList);
                        return;
                    }
                }
                return;
            case 5:
                // On success, the register screen receives the command name itself as the only
                // item.
                if ("0".equals(parts[2])) {
                    StringList errorMsg = new StringList();
                    errorMsg.title = RegisterActivity.className;
                    errorMsg.items.add(CodeIndex.codeNames[5]);
                    listener.onResultReceived(0, errorMsg);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 6: {
                UserAccount self = CoreControler.account;
                // Self-profile reply. Stage 5 advances to 6, and any other stage becomes 4.
                // parts[3] to parts[7] must be present even when empty, since parts[7] is read
                // unconditionally. parts[8] is parsed before the length check, and an icon
                // transfer is registered only for a positive parts[8] and a tenth field holding a
                // file id that is not already pending.
                if (parts[2].equals("0")) {
                    if (CoreControler.loginStage == 5) {
                        CoreControler.loginStage = 6;
                    } else {
                        CoreControler.loginStage = 4;
                    }
                    String status = parts[3];
                    self.setGroupName(status);
                    String sGptrayInfo = parts[4];
                    self.setSignature(sGptrayInfo);
                    if (StringUtils.hasText(parts[5])) {
                        String display = parts[5];
                        self.setPersonalMessage(display);
                    }
                    if (StringUtils.hasText(parts[6])) {
                        String iconUrl = parts[6];
                        self.setPhotoUrl(iconUrl);
                    }

                    StringList selfMsg = new StringList();
                    selfMsg.title = ContactListActivity.className;
                    selfMsg.items.add("U_SELF");
                    listener.onResultReceived(0, selfMsg);

                    if (!"NONE".equals(parts[7])) {
                        if (Integer.parseInt(parts[8]) > 0) {
                            if (parts.length >= 10) {
                                String fileId = parts[9];
                                if (!fileTransfers.containsKey(fileId)) {
                                    FileTransfer transfer =
                                            new FileTransfer(parts[1], fileId, Integer
                                                    .parseInt(parts[8]));
                                    transfer.setKind(transferKindSelfIcon);
                                    fileTransfers.put(fileId, transfer);
                                }
                            }
                        }
                    }
                    CoreControler.chatDatabase.saveContact(self);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            case 7:
                // On success, a paused session is resumed only while connected, and the paused
                // flag is cleared once connected. Errors are handled only for a logged-in session
                // with no login pending, so errors during sign-in are ignored.
                if ("0".equals(parts[2])) {
                    if (CoreControler.connected) {
                        if (CoreControler.paused) {
                            CoreControler.instance.resumeSession();
                        }
                        CoreControler.paused = false;
                    }
                } else {
                    if (!CoreControler.loginPending && CoreControler.loggedIn) {
                        handleError(parts[0], parts[1], parts[2]);
                    }
                }
                return;
            case 8: {
                // Re-enables the chat controller and refreshes the current screen with an empty
                // result before reporting the outcome.
                CoreControler.chatController.setEnabled(true);
                StringList errorMsg = new StringList();
                listener.onResultReceived(0, errorMsg);
                if ("0".equals(parts[2])) {
                    StringList msg = new StringList();
                    msg.items.add("");
                    msg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.addcontact_suc));
                    msg.items.add(0);
                    listener.onResultReceived(10, msg);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            case 9: {
                // Dialog items: an empty first item, a text built from the do_u and doAdd strings
                // around parts[2] and parts[3], then 1, the transaction id as an int, parts[2],
                // and 1 again. A non-numeric transaction id throws.
                StringList msg = new StringList();
                msg.items.add("");
                msg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.do_u) + parts[2] + "(" + parts[3] + CoreControler.instance.getApplicationContext().getString(R.string.doAdd));
                msg.items.add(1);
                msg.items.add(Integer.parseInt(parts[1]));
                msg.items.add(parts[2]);
                msg.items.add(1);
                listener.onResultReceived(10, msg);
                return;
            }
            case 10:
                if ("0".equals(parts[2])) {
                    // The contact id is the one stored in NetManager.pendingTexts under this
                    // transaction id. The contact is removed from every group and from contactMap.
                    // The pending entry is removed even when no contact matches, and the alias
                    // appears in parentheses only when it is non-empty.
                    String contactId = (String) NetManager.pendingTexts.get(new StringBuilder().append(parts[1]).toString());
                    DebugLog.debug("contactid = " + contactId);
                    Buddy contact = ChatController.findContact(contactId);
                    if (contact != null) {
                        for (ContactRegistry group : (Collection<ContactRegistry>) CoreControler.groupMap.values()) group.removeContact(contact);
                        CoreControler.contactMap.remove(contactId);
                        CoreControler.refreshContactViews();
                        StringList refresh = new StringList();
                        refresh.title = ContactListActivity.className;
                        refresh.subtitle = SessionListActivity.className;
                        refresh.items.add("U_C");
                        listener.onResultReceived(0, refresh);
                        StringList addMsg = new StringList();
                        addMsg.items.add("");
                        addMsg.items.add(CoreControler.instance.getApplicationContext().getString(R.string.text_bottom_1_1) + contact.getName() + (contact.getAlias() == null || contact.getAlias().equals("") ? "" : " (" + contact.getAlias() + ")") + CoreControler.instance.getApplicationContext().getString(R.string.have_deleted));
                        addMsg.items.add(0);
                        listener.onResultReceived(10, addMsg);
                    }
                    NetManager.pendingTexts.remove(parts[1]);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 11:
                CoreControler.instance.handleCommand(parts);
                return;
            case 12: {
                // Requests presence through object code 39 with the account and contact ids.
                UserAccount self = CoreControler.account;
                listener.onObjectReceived(39, new Object[] {self.getAccountId(), self.getContactId()});
                return;
            }
            case 13:
                handleContactAdded(parts);
                return;
            case 14: {
                if ("0".equals(parts[2])) {
                    Log.i("MESSAGE", "MESSAGE SEND SUCCESS!");
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            case 15: {
                if ("0".equals(parts[2])) {
                    Log.i("OFFLINE MESSAGE", "OFFLINE MESSAGE SEND SUCCESS");
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            case 16: {
                if ("0".equals(parts[2])) {
                    Log.i("END CALL", "END CALL SUCCESS!");
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            case 17:
                // Incoming text needs five fields: session id, sender and text. It is recorded as
                // a text line (type 1) with no protocol name.
                if (parts.length >= 5) {
                    String serialNumber = parts[2];
                    String sender = parts[3];
                    String text = parts[4];
                    recordMessage(serialNumber, sender, text, 0, 1, "");
                }
                return;
            case 18: {
                // parts[5] is read without a length check, so the line must carry at least six
                // fields.
                StringList errorMsg1 = new StringList();
                errorMsg1.items.add(parts[5] + CoreControler.instance.getApplicationContext().getString(R.string.senderror));
                listener.onResultReceived(6, errorMsg1);
                return;
            }
            case 19:
                handleSessionEntries(parts);
                return;
            case 20:
                // parts[2] is the session id and parts[3] the contact id. A known chat takes the
                // new session id; otherwise a ContactGroup of kind 1 is stored under the contact
                // id. For a contact not in the roster, object code 25 reports the session id.
                if (parts.length != 3) {
                    String sessionId = parts[2];
                    String contactId = parts[3];
                    ContactGroup session = ChatController.getOrCreateChat(contactId);
                    if (session != null) {
                        session.setGroupId(sessionId);
                    } else {
                        session = new ContactGroup(sessionId, contactId, 1);
                        session.selected = true;
                        CoreControler.contactMap.put(contactId, session);
                    }
                    boolean missing = (ChatController.findContact(contactId) == null);
                    if (missing) {
                        listener.onObjectReceived(25, sessionId);
                        session.selected = true;
                        return;
                    }
                }
                return;
            case 21: {
                if (parts.length >= 3) {
                    CoreControler.chatController.refreshConversation(parts[2]);
                }
                return;
            }
            case 22: {
                // With at least six fields, the chat is looked up by the chat id in parts[3], or
                // by parts[4] when the chat id is empty. The description and label go onto the
                // matching contact, using a single space for null. The conversation screen is
                // refreshed even when no contact matched.
                if (parts.length >= 3) {
                    if (parts[2].equals("0")) {
                        if (parts.length > 5) {
                            String chatId = parts[3];
                            String localMails = parts[4];
                            String chatAlias = parts[5];
                            ContactGroup session;
                            if (!"".equals(chatId)) {
                                session = ChatController.getOrCreateChat(chatId);
                            } else {
                                session = ChatController.getOrCreateChat(localMails);
                            }
                            session.description = localMails;
                            session.label = chatAlias;
                            StringList result = new StringList();
                            result.title = ConversationActivity.className;
                            Buddy contact;
                            if (!"".equals(chatId)) {
                                contact = ChatController.lookupContact(chatId);
                            } else {
                                contact = ChatController.lookupContact(localMails);
                            }
                            if (contact != null) {
                                contact.setDescription(session.description != null ? session.description : " ");
                                contact.setAlias(session.label != null ? session.label : " ");
                                result.items.add(contact);
                            }
                            listener.onResultReceived(0, result);
                        }
                        return;
                    }
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            case 23: {
                // Maps the sign-out reason, compared without regard to case, to a text.
                // SocketTimeOut and TimeOut share one text, and an unknown reason leaves it empty.
                // The account is cleared before the dialog, whose last item is 3.
                String reason = parts[2];
                String reasoncode = "";
                if (reason.equalsIgnoreCase("Other")) {
                    reasoncode = CoreControler.instance.getApplicationContext().getString(R.string.account_used);
                } else if (reason.equalsIgnoreCase("SocketTimeOut")) {
                    reasoncode = CoreControler.instance.getApplicationContext().getString(R.string.account_timeout);
                } else if (reason.equalsIgnoreCase("TimeOut")) {
                    reasoncode = CoreControler.instance.getApplicationContext().getString(R.string.account_timeout);
                } else if (reason.equalsIgnoreCase("Idle")) {
                    reasoncode = CoreControler.instance.getApplicationContext().getString(R.string.away_timeout);
                } else if (reason.equalsIgnoreCase("System")) {
                    reasoncode = CoreControler.instance.getApplicationContext().getString(R.string.server_maintenance);
                }
                CoreControler.instance.clearAccount();
                StringList ert = new StringList();
                ert.items.add("");
                ert.items.add(CoreControler.instance.getApplicationContext().getString(R.string.your_msnAccount) + reasoncode);
                ert.items.add(3);
                listener.onResultReceived(10, ert);
                return;
            }
            case 24:
                handleError(parts[0], parts[1], parts[2]);
                return;
            case 25:
                handleAuthResult(parts);
                return;
            case 26:
                // Stores parts[3] and parts[4] on the account. needsProfileRefresh is a one-shot
                // flag: it triggers object code 12 with an empty string and is then cleared.
                if (parts[2].equals("0")) {
                    UserAccount curr = CoreControler.account;
                    String lastMessage = parts[3];
                    curr.setGroupName(lastMessage);
                    String msgType = parts[4];
                    curr.setSignature(msgType);
                    if (CoreControler.needsProfileRefresh) {
                        listener.onObjectReceived(12, "");
                        CoreControler.needsProfileRefresh = false;
                    }
                    listener.onEventReceived(7, null);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 27:
                // Needs ten fields, and parts[9] picks the target. Flag 1 replaces sendQueue; if
                // any of parts[3] to parts[5] is non-empty, it queues an AvatarInfo, downloads the
                // picture with parts[4] as the expected size and dispatches 35 with the name. Flag
                // 2 replaces receiveQueue from parts[6] to parts[8]. The size field must be
                // numeric whenever its group is used, and any other flag does nothing.
                if (parts.length >= 10) {
                    if (parts.length >= 10) {
                        String updateFlag = parts[9];
                        if ("1".equals(updateFlag)) {
                            CoreControler.sendQueue = null;
                            CoreControler.sendQueue = new Vector<>();
                            if (!"".equals(parts[3]) || !"".equals(parts[4])
                                    || !"".equals(parts[5])) {
                                AvatarInfo aInfo = new AvatarInfo();
                                aInfo.nickname = parts[3];
                                aInfo.avatarSize = Integer.parseInt(parts[4]);
                                aInfo.avatarUrl = parts[5];
                                CoreControler.sendQueue.add(aInfo);
                                // The picture is fetched; once here it becomes the contact list's ad.
                                pendingAd = new CoreControler.AdInfo();
                                // The type comes from parts[2] and the link from parts[8]. The
                                // download uses the downloader as it stands, so a config or
                                // roster-location command, which create it, must have come first.
                                pendingAd.type = Integer.parseInt(parts[2]);
                                pendingAd.link = parts[8];
                                adTaskId = downloader.download(aInfo.avatarUrl, this, aInfo.avatarSize);
                                if (aInfo.nickname != null) {
                                    CoreControler.instance.dispatch(35, aInfo.nickname);
                                }
                            }

                            StringList lists = new StringList();
                            lists.title = ContactListActivity.className;
                            lists.items.add("AP_PIC");
                            listener.onResultReceived(0, lists);

                        } else if ("2".equals(updateFlag)) {
                            CoreControler.receiveQueue = null;
                            CoreControler.receiveQueue = new Vector<>();
                            if (!"".equals(parts[6]) || !"".equals(parts[7])
                                    || !"".equals(parts[8])) {
                                AvatarInfo avatarInfo = new AvatarInfo();
                                avatarInfo.signature = parts[6];
                                avatarInfo.avatarSize = Integer.parseInt(parts[7]);
                                avatarInfo.avatarUrl = parts[8];
                                CoreControler.receiveQueue.add(avatarInfo);
                            }
                            StringList ls = new StringList();
                            ls.title = ConversationActivity.className;
                            ls.items.add("AP_TEXT");
                            listener.onResultReceived(0, ls);
                        }
                    }
                }
                return;
            case 28:
                // File offer, which needs seven fields. Only one transfer is tracked at a time, so
                // while currentFileTransfer is set the offer is answered through dispatch 32 with
                // false, the transaction id, the serial and the sender, and nothing is recorded.
                if (parts.length >= 7) {
                    String serialNumber = parts[2];
                    String messageType = parts[3];
                    String from = parts[4];
                    String fileName = parts[5];
                    if (CoreControler.currentFileTransfer != null) {
                        CoreControler.instance.dispatch(32,
                                new Object[] {Boolean.valueOf(false), parts[1], serialNumber, from});
                        return;
                    }
                    int timestamp = Integer.parseInt(parts[6]);
                    // The extension test ignores case: photo.PNG gives type 5 and notes.txt gives
                    // type 7. Any name without one of the four image extensions is treated as a
                    // plain file.
                    boolean isImageType =
                            (fileName != null)
                                    && (fileName.toLowerCase().endsWith(".jpg")
                                            || fileName.toLowerCase().endsWith(".gif")
                                            || fileName.toLowerCase().endsWith(".png") || fileName
                                            .toLowerCase().endsWith(".bmp"));
                    int mmsType = isImageType ? 5 : 7;
                    // Commands 31 to 33 and finishFileTransfer later move this type on, for
                    // example 7 to 74 when the peer cancels.
                    CoreControler.currentFileTransfer = new ChatMessage(mmsType, serialNumber, messageType, from, "", fileName, timestamp);
                    CoreControler.currentFileTransfer.setPriority(Integer.parseInt(parts[1]));
                    recordMessage(serialNumber, messageType, fileName, timestamp, mmsType, "C_F_REC");
                }
                return;
            case 29:
                // Voice announcement. parts[2] becomes the sender, parts[3] the receiver and
                // currentContactId, and parts[4] goes to both the message and the transfer. The
                // transfer is keyed by the file name in parts[5], so the command 4 that carries
                // its bytes must use that name as its file id.
                if (parts.length >= 6) {
                    String localId = parts[1];
                    String serialNumber = parts[2];
                    String messageType = parts[3];
                    int timestamp = Integer.parseInt(parts[4]);
                    String fileName = parts[5];
                    ChatMessage incoming = new ChatMessage(serialNumber, timestamp);
                    CoreControler.currentFileTransfer = incoming;
                    incoming.setSender(serialNumber);
                    incoming.setReceiver(messageType);
                    incoming.setTimestamp((long) timestamp);
                    incoming.setType(31);
                    incoming.setPriority(Integer.parseInt(localId));
                    FileTransfer ft = new FileTransfer(localId, fileName, timestamp);
                    ft.setKind(transferKindVoice);
                    fileTransfers.put(fileName, ft);
                    currentContactId = messageType;
                }
                return;
            case 30: {
                // System notice, kept in the shared session under key "0" with sort order 1. That
                // session is created when it is missing or when the "0" entry has another sort
                // order. The session list and main activity are refreshed, and the alert plays
                // unless the account is hidden.
                ContactGroup session = null;
                ChatLine notice = new ChatLine(parts[2], parts[3]);
                if (CoreControler.contactMap.size() != 0) {
                    session = (ContactGroup) CoreControler.contactMap.get("0");
                }
                if (session != null && session.getSortOrder() == 1) {
                    session.addMember(notice);
                    session.setHidden(true);
                } else {
                    ContactGroup systemSession = new ContactGroup("", "");
                    systemSession.setSortOrder(1);
                    systemSession.addMember(notice);
                    systemSession.setHidden(true);
                    CoreControler.contactMap.put("0", systemSession);
                }
                CoreControler.refreshContactViews();
                StringList result = new StringList();
                result.title = SessionListActivity.className;
                listener.onResultReceived(0, result);
                notifyMainActivity();
                if (CoreControler.account.isEnabled()) {
                    startHeartbeat();
                }
                return;
            }
            case 31:
                if (parts.length >= 3) {
                    // Reply to our offer, where parts[3] "1" means accepted. A type-2 transfer
                    // moves to 41 or 44, any other type to 61 or 64; for example, type 6 declined
                    // gives 64. parts[4] and parts[5] become sender and content. Declined offers
                    // report them through object code 29. Requires currentFileTransfer to be set.
                    if ("0".equals(parts[2])) {
                        if (parts.length >= 6) {
                            ChatMessage curr = CoreControler.currentFileTransfer;
                            int type = curr.getType();
                            boolean accepted = parts[3].equals("1");
                            if (2 == type) {
                                curr.setType(accepted ? 41 : 44);
                            } else {
                                curr.setType(accepted ? 61 : 64);
                            }
                            curr.setSender(parts[4]);
                            curr.setContent(parts[5]);

                            StringList newMsg = new StringList();
                            newMsg.title = ConversationActivity.className;
                            newMsg.items.add("C_F_REC");
                            listener.onResultReceived(0, newMsg);
                            if (accepted) {
                                // the upload starts: its percentage counts from 0 again
                                transferredBytes = 0.0F;
                                // The pre-incremented sequence number is the value that command 38
                                // compares its parts[3] against, so acknowledgements from an
                                // earlier upload are ignored.
                                listener.onObjectReceived(21, new Object[] {
                                        curr.getSender(), curr.getContent(),
                                        Long.valueOf(curr.getTimestamp()),
                                        Integer.valueOf(++NetManager.mediaSequenceNumber)});
                                listener.onObjectReceived(20, new Object[] {curr.getTitle()});
                                return;
                            }
                            listener.onObjectReceived(29,
                                    new Object[] {curr.getSender(), curr.getContent()});
                        }
                        return;
                    }
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 32: {
                ChatMessage curr = CoreControler.currentFileTransfer;
                // The peer cancelled. Each type family moves to its cancelled value (7/71→74,
                // 5/51→54, 6/61→64, 4/41→44), and other types are kept. Object code 34 then
                // receives the transaction id and 0.
                if (parts.length >= 4 && curr != null) {
                    int type = curr.getType();
                    if (type == 7 || type == 71) {
                        curr.setType(74);
                    } else if (type == 51 || type == 5) {
                        curr.setType(54);
                    } else if (type == 61 || type == 6) {
                        curr.setType(64);
                    } else if (type == 41 || type == 4) {
                        curr.setType(44);
                    }
                    StringList newMsg = new StringList();
                    newMsg.title = ConversationActivity.className;
                    newMsg.items.add("C_F_REC");
                    listener.onResultReceived(0, newMsg);
                    listener.onObjectReceived(34, new Object[] {parts[1], Integer.valueOf(0)});
                }
                return;
            }
            case 33:
                if (parts.length >= 3) {
                    // Completion of an accepted transfer: type 41 becomes 42 and every other type
                    // becomes 62. Requires currentFileTransfer to be set.
                    if ("0".equals(parts[2])) {
                        CoreControler.currentFileTransfer.setType(CoreControler.currentFileTransfer.getType() == 41 ? 42 : 62);
                        StringList newMsg = new StringList();
                        newMsg.title = ConversationActivity.className;
                        newMsg.items.add("C_F_REC");
                        listener.onResultReceived(0, newMsg);
                        return;
                    }
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 34:
                if (parts.length >= 3) {
                    // The voice transfer and its progress are cleared after success and after
                    // ordinary errors. For 2400 or 2500, handleError throws first, so both remain
                    // for the resend.
                    if ("0".equals(parts[2])) {
                        StringList success = new StringList();
                        success.items.add(CoreControler.instance.getApplicationContext().getString(R.string.send_voice_success));
                        listener.onResultReceived(6, success);
                    } else {
                        handleError(parts[0], parts[1], parts[2]);
                    }
                    CoreControler.currentFileTransfer = null;
                    transferredBytes = 0.0F;
                }
                return;
            case 35:
                // Registers a file transfer under the name in parts[5], with parts[4] as the size
                // argument. Kind 3 makes finishFileTransfer save the completed bytes to disk.
                if (parts.length >= 6) {
                    String localId = parts[1];
                    int priority = Integer.parseInt(parts[4]);
                    String fileName = parts[5];
                    FileTransfer ft = new FileTransfer(localId, fileName, priority);
                    ft.setKind(transferKindFile);
                    fileTransfers.put(fileName, ft);
                }
                return;
            case 36:
                if ("0".equals(parts[2])) {
                    // Avatar reply, which needs seven fields. parts[3] is the contact, parts[5]
                    // the byte count and parts[6] the file name used as the key. An optional
                    // eighth field is stored as the contact's note and in the database when the
                    // contact is known. The avatar bytes arrive later through command 4 and kind
                    // 5.
                    if (parts.length < 7) {
                        DebugLog.debug("ACI length < 7 return");
                        return;
                    }
                    currentContactId = parts[3];
                    String fileName = parts[6];
                    FileTransfer ft = new FileTransfer(parts[1], fileName, Integer.parseInt(parts[5]));
                    ft.setKind(transferKindAvatar);
                    fileTransfers.put(fileName, ft);
                    String headPic = parts.length > 7 ? parts[7] : "";
                    if (StringUtils.hasText(headPic)) {
                        Buddy contact = ChatController.findContact(currentContactId);
                        if (contact != null) {
                            contact.setNote(headPic);
                            DebugLog.debug("Writing head pic to sqlite");
                            CoreControler.chatDatabase.updateAvatar(parts[3], headPic);
                            return;
                        }
                    }
                    return;
                }
                handleError(parts[0], parts[1], parts[2]);
                return;
            case 37:
                // Flips the contact's stored VIP flag instead of reading a value from the reply.
                // The transaction id must map to a known contact in NetManager.pendingTexts, since
                // the contact's methods are called directly.
                if ("0".equals(parts[2])) {
                    String serialNumber = parts[1];
                    String contactId = (String) NetManager.pendingTexts.get(serialNumber);
                    Buddy contact = ChatController.findContact(contactId);
                    boolean isVip = !contact.isVip();
                    contact.setVip(isVip);
                    NetManager.pendingTexts.remove(serialNumber);
                    StringList result = new StringList();
                    result.title = ContactInfoActivity.className;
                    listener.onResultReceived(0, result);
                    CoreControler.chatDatabase.updateVip(isVip, contactId);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 38:
                // Chunk acknowledgement for the transfer in currentFileTransfer, skipped for type
                // 22. Only a matching parts[3] counts; it adds one chunk's percentage and parts[6]
                // bytes to the status. Completion is reached when the status equals the timestamp
                // value: with 3000 and acknowledgements of 1024, 1024 and 952, the status goes
                // 1024, 2048, 3000 and the third clears FileChunker.chunks. Progress is shown only
                // while a chat is open.
                if (CoreControler.currentFileTransfer != null) {
                    ChatMessage curr = CoreControler.currentFileTransfer;
                    if (curr != null && curr.getType() != 22) {
                        if ("0".equals(parts[2])) {
                            if (NetManager.mediaSequenceNumber == Integer.parseInt(parts[3])) {
                                transferredBytes += FileChunker.getPercentPerChunk();
                                curr.setStatus(CoreControler.currentFileTransfer.getStatus()
                                        + Integer.parseInt(parts[6]));
                                if (CoreControler.currentContact != null && curr.getTimestamp() != curr.getStatus()) {
                                    StringList proList = new StringList();
                                    proList.title = ConversationActivity.className;
                                    proList.items.add("C_F_PRO");
                                    listener.onResultReceived(0, proList);
                                    return;
                                }
                                if (curr.getTimestamp() == curr.getStatus()) {
                                    if (CoreControler.currentContact != null) {
                                        StringList proList = new StringList();
                                        proList.title = ConversationActivity.className;
                                        proList.items.add("C_F_PRO");
                                        listener.onResultReceived(0, proList);
                                    }
                                    FileChunker.chunks.clear();
                                    return;
                                }
                            }
                            return;
                        }
                        handleError(parts[0], parts[1], parts[2]);
                        return;
                    }
                }
                return;
            case 39:
                // Shake: the localized shake text is recorded as a text line, the shake plays, and
                // object code 28 receives the transaction id.
                if (parts.length >= 4) {
                    recordMessage(parts[2], parts[3], CoreControler.instance.getApplicationContext().
                            getString(R.string.shake_coming), 0, 1, "");
                    CoreControler.instance.playShake();
                    listener.onObjectReceived(28, new Object[] {parts[1]});
                }
                return;
            case 40:
            case 51:
                return;
            case 41:
                applyFeatureCheckInterval(parts);
                return;
            case 42:
                // On success the register screen receives true; code 4006 sends false instead;
                // other codes go to handleError.
                if ("0".equals(parts[2])) {
                    StringList msg1 = new StringList();
                    msg1.title = RegisterActivity.className;
                    msg1.items.add(new Boolean(true));
                    listener.onResultReceived(0, msg1);
                } else {
                    if ("4006".equals(parts[2])) {
                        StringList msg2 = new StringList();
                        msg2.title = RegisterActivity.className;
                        msg2.items.add(new Boolean(false));
                        listener.onResultReceived(0, msg2);
                    } else {
                        handleError(parts[0], parts[1], parts[2]);
                    }
                }
                return;
            case 43:
                // Success sends the command name as the item. Code 4006 with a fourth field sends
                // the errcode_4006 text when that field is NA in any case, and otherwise a
                // suggestion text followed by the field. Every other failure, including 4006
                // without a fourth field, goes to handleError.
                if ("0".equals(parts[2])) {
                    StringList msg = new StringList();
                    msg.title = RegisterActivity.className;
                    msg.items.add(CodeIndex.codeNames[43]);
                    listener.onResultReceived(0, msg);
                } else {
                    if (parts.length > 3) {
                        if ("4006".equals(parts[2])) {
                            StringList msg2 = new StringList();
                            if (parts[3] instanceof String
                                    && "NA".equals(parts[3].toUpperCase())) {
                                msg2.title = RegisterActivity.className;
                                msg2.items.add(CoreControler.instance.getApplicationContext()
                                        .getString(R.string.errcode_4006));
                            } else {
                                msg2.title = RegisterActivity.className;
                                msg2.items.add(CoreControler.instance.getApplicationContext()
                                        .getString(R.string.register_usernamesuggest));
                                msg2.items.add(parts[3]);
                            }
                            listener.onResultReceived(0, msg2);
                        } else {
                            handleError(parts[0], parts[1], parts[2]);
                        }

                    } else {
                        handleError(parts[0], parts[1], parts[2]);
                    }
                }
                return;
            case 44:
                handleLoginResult(parts);
                return;
            case 45:
                // On success, the account's current status is passed back through setStatus before
                // the U_STATE refresh. On failure, the error time is recorded and presence is
                // requested at most once per presenceSent cycle; for 2400 and 2500 the throw from
                // handleError skips that request.
                if (parts[2].equals("0")) {
                    DebugLog.debug("LOGIN SUCCESS...");
                    listener.onObjectReceived(44, null);
                    CoreControler.loginSucceeded = true;
                    CoreControler.connected = true;
                    CoreControler.loginTime = System.currentTimeMillis();
                    DebugLog.debug("in RSIC setting self state:" + CoreControler.account.getStatus());
                    CoreControler.account.setStatus(CoreControler.account.getStatus());
                    StringList stateMsg = new StringList();
                    stateMsg.items.add("U_STATE");
                    listener.onResultReceived(0, stateMsg);
                    return;
                }
                CoreControler.lastErrorTime = System.currentTimeMillis();
                handleError(parts[0], parts[1], parts[2]);
                if (!CoreControler.presenceSent) {
                    listener.onObjectReceived(39, null);
                    CoreControler.presenceSent = true;
                }
                return;
            case 47:
                // Roster location: parts[2] is the server address and parts[3] the roster download
                // location. A positive length in parts[4] starts the roster download with a fresh
                // downloader, sets loginStage 3 and adds sync tag 1. A zero or negative length
                // skips the download, sets stage 4 and refreshes the contact list. With exactly
                // four fields, only the addresses are stored.
                if (parts.length >= 4) {
                    UserAccount currSelf = CoreControler.account;
                    listener.onEventReceived(7, null);
                    CoreControler.instance.serverAddress = parts[2];
                    CoreControler.instance.downloadUrl = parts[3];
                    if (parts.length > 4) {
                        downloadLength = Integer.parseInt(parts[4]);
                        if (downloadLength > 0) {
                            if (HttpNetManager.proxy != null) {
                                downloader = new DownloadManager(true);
                            } else {
                                downloader = new DownloadManager(false);
                            }
                            // downloadingRcr and tag 1 stay set until onSuccess receives this task
                            // id.
                            CoreControler.downloadingRcr = true;
                            downloadTaskId =
                                    downloader.download(CoreControler.instance.downloadUrl, this,
                                            downloadLength);
                            DebugLog.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!DOWNLOAD LENGTH IS:"
                                    + downloadLength + "!!!!!!!!!!!!!!!!!!!!!!!!!");
                            DebugLog.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!DOWNLOAD TASKID IS:"
                                    + downloadTaskId + "!!!!!!!!!!!!!!!!!!!!!!!!!");
                            CoreControler.loginStage = 3;
                            if (CoreControler.pendingSyncTags == null) {
                                CoreControler.pendingSyncTags = new Vector<>();
                            }
                            if (CoreControler.pendingSyncTags != null) {
                                if (!CoreControler.pendingSyncTags.contains("1")) {
                                    CoreControler.pendingSyncTags.add("1");
                                }
                            }
                            return;
                        }
                        DebugLog.debug("---------------------Start NickName Sync-----------------------");
                        CoreControler.loginStage = 4;
                        if (CoreControler.pendingSyncTags != null) {
                            CoreControler.pendingSyncTags.remove("1");
                        }
                        StringList list = new StringList();
                        list.title = ContactListActivity.className;
                        listener.onResultReceived(0, list);
                        listener.onObjectReceived(43, null);
                        return;
                    }
                }
                return;
            case 48:
                // Stores the trimmed status text from parts[3], also on the account when one is
                // loaded. An empty field keeps the previous text.
                if (parts[2].equals("0")) {
                    if (StringUtils.hasText(parts[3])) {
                        CoreControler.instance.statusText = parts[3].trim();
                        if (CoreControler.account != null) {
                            CoreControler.account.setStatusText(CoreControler.instance.statusText);
                        }
                    }
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            case 50: {
                UserAccount curr1 = CoreControler.account;
                // Same as command 6 apart from the stage handling: any stage other than 4 becomes
                // 8, and sync tag 0 is removed. Here the ten-field check comes before parts[8] is
                // parsed.
                if (parts[2].equals("0")) {
                    if (CoreControler.loginStage != 4) {
                        CoreControler.loginStage = 8;
                    }
                    if (CoreControler.pendingSyncTags != null) {
                        CoreControler.pendingSyncTags.remove("0");
                    }
                    String status = parts[3];
                    curr1.setGroupName(status);
                    String gptrayInfo = parts[4];
                    curr1.setSignature(gptrayInfo);
                    if (StringUtils.hasText(parts[5])) {
                        String display = parts[5];
                        curr1.setPersonalMessage(display);
                    }
                    if (StringUtils.hasText(parts[6])) {
                        String iconUrl = parts[6];
                        curr1.setPhotoUrl(iconUrl);
                    }

                    StringList selfMsg2 = new StringList();
                    selfMsg2.title = ContactListActivity.className;
                    selfMsg2.items.add("U_SELF");
                    listener.onResultReceived(0, selfMsg2);

                    if (!"NONE".equals(parts[7])) {
                        if (parts.length >= 10) {
                            if (Integer.parseInt(parts[8]) > 0) {
                                String fileId = parts[9];

                                if (!fileTransfers.containsKey(fileId)) {
                                    FileTransfer transfer =
                                            new FileTransfer(parts[1], fileId, Integer
                                                    .parseInt(parts[8]));
                                    transfer.setKind(transferKindSelfIcon);
                                    fileTransfers.put(fileId, transfer);
                                }
                            }
                        }
                    }
                    CoreControler.chatDatabase.saveContact(curr1);
                } else {
                    handleError(parts[0], parts[1], parts[2]);
                }
                return;
            }
            default:
                // Unknown commands are logged and otherwise ignored.
                DebugLog.error("!!!!!!!!!!Recieve Unknown Command!!!!!!!!!!:" + command);
                return;
        }
    }

    /**
     * Success and 2003 both start the parser through dispatch 3, at most once per session, guarded
     * by parserStarted under this parser's lock. Only success also passes the current status back
     * through setStatus and sends U_STATE to the contact list. Other codes go to handleError.
     */
    private void handleAuthResult(String[] parts) {
        if (parts[2].equals("0")) {
            StringList selfMsg = new StringList();
            selfMsg.title = ContactListActivity.className;
            selfMsg.items.add("U_STATE");
            CoreControler.account.setStatus(CoreControler.account.getStatus());
            listener.onResultReceived(0, selfMsg);
            synchronized (this) {
                DebugLog.debug("begin synchronized MCCPParser AES 1");
                if (!CoreControler.parserStarted) {
                    CoreControler.instance.dispatch(3, null);
                    CoreControler.parserStarted = true;
                }
                DebugLog.debug("after synchronized MCCPParser AES 1");
            }
        } else if (parts[2].equals("2003")) {
            synchronized (this) {
                DebugLog.debug("begin synchronized MCCPParser AES 2");
                if (!CoreControler.parserStarted) {
                    CoreControler.instance.dispatch(3, null);
                    CoreControler.parserStarted = true;
                }
                DebugLog.debug("after synchronized MCCPParser AES 2");
            }
        } else {
            handleError(parts[0], parts[1], parts[2]);
        }
    }

    /**
     * Applies one roster chunk, either an inline line with the codeNames[2] prefix or one line of
     * the downloaded roster. Sections are cut by marker as in the roster change line, but the
     * first section starts at 0 and contact entries use the six-field layout. After any change,
     * the contact list refreshes. Once the downloaded roster has arrived, each changed chunk
     * resets the conversion state and starts a SaveContactsThread; before that, it only advances
     * conversionStep.
     */
    private void parseRcr(String command) {
        CoreControler.rcrInProgress = true;
        CoreControler.loginStatus = 7;
        int contactd_start = command.indexOf(" GA ") + 1;
        int contactu_start = command.indexOf(" GU ") + 1;
        int removec_start = command.indexOf(" CA ") + 1;
        int removeg_start = command.indexOf(" CU ") + 1;
        int nickname_start = command.indexOf(" CGD ") + 1;
        // A chunk without the CGD marker is logged as incomplete but still applied.
        if (nickname_start == 0) {
            DebugLog.error("!!!!!!!!!!!!!!!!!!CMD LENGTH IS:" + command.length() + "!!!!!!!!!!!!!!!");
            DebugLog.error("!!!!!!!!!!!!!!!!!!RCR NOT COMPLETE!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        String groupd = "", contactd = "", contactu = "", removec = "", removeg = "", nickname = "";
        if (contactd_start > 0) {
            groupd = command.substring(0, contactd_start);
        }
        if (contactu_start > 0) {
            contactd = command.substring(contactd_start, contactu_start);
        }
        if (removec_start > 0) {
            contactu = command.substring(contactu_start, removec_start);
        }
        if (removeg_start > 0) {
            removec = command.substring(removec_start, removeg_start);
        }
        if (nickname_start > 0) {
            removeg = command.substring(removeg_start, nickname_start);
        }
        if (command.length() > 0) {
            nickname = command.substring(nickname_start, command.length());
        }
        boolean hasChanges = false;
        String[] delGroups = removec.split(" ");
        String[] addGroups = contactd.split(" ");
        String[] delContacts = removeg.split(" ");
        String[] addContacts = contactu.split(" ");
        String[] nicknames = nickname.split(" ");

        // The CA section is in delGroups, GA in addGroups, CU in delContacts and GU in
        // addContacts. They go to applyContactUpdates, addContactsToGroups, applyContactsAddAlt
        // and applyGroupAdds, and CGD goes to removeContacts.
        if (addGroups.length > 2) {
            addContactsToGroups(addGroups);
            hasChanges = true;
        }
        if (addContacts.length > 2) {
            applyGroupAdds(addContacts);
            hasChanges = true;
        }
        if (delGroups.length > 2) {
            applyContactUpdates(delGroups);
            hasChanges = true;
        }
        if (delContacts.length > 2) {
            applyContactsAddAlt(delContacts);
            hasChanges = true;
        }
        if (nicknames.length > 2) {
            removeContacts(nicknames);
            hasChanges = true;
        }
        if (hasChanges) {
            CoreControler.listDirty = true;
            synchronized (this) {
                DebugLog.debug("begin synchronized MCCPParser RCR");
                if (!CoreControler.parserStarted) {
                    listener.onResultReceived(3, null);
                    CoreControler.parserStarted = true;
                }
                DebugLog.debug("after synchronized MCCPParser RCR");
            }
            requestContactListRefresh();
            groupd.split(" ");
            // onSuccess sets rcrReceived before it feeds the downloaded lines here, so each
            // downloaded line with changes starts its own save thread.
            if (CoreControler.rcrReceived) {
                DebugLog.debug("-----------------Start Set Conversion----------------");
                CoreControler.conversionStep = 1;
                CoreControler.instance.conversionType = 0;
                new SaveContactsThread(this).start();
            } else {
                CoreControler.conversionStep++;
            }
        }
    }

    /**
     * Writes the received bytes for currentFileTransfer to disk. A voice transfer (type 32) gets a
     * new recorder_*.amr temporary file in download directory 2, and that path becomes its file
     * name. Any other transfer is written under its own name in that directory, overwriting an
     * existing file.
     */
    private static void saveReceivedFile(byte[] data) {
        // if SD card can access
        if (Environment.getExternalStorageState() != null) {
            File parent = CoreControler.instance.getDirectory(2);
            File dest = null;
            if (CoreControler.currentFileTransfer.getType() == 32) {
                try {
                    dest = File.createTempFile("recorder_", ".amr", parent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                CoreControler.currentFileTransfer.setFileName(dest.getAbsolutePath());
            } else {
                dest = new File(parent.getAbsolutePath() + "/" + CoreControler.currentFileTransfer.getFileName());
            }
            try {
                // A name that resolves outside the download directory, such as ../x, is refused,
                // and nothing is written.
                if (!isInsideDirectory(parent, dest)) {
                    DebugLog.error("Rejected file name outside of download directory: "
                            + CoreControler.currentFileTransfer.getFileName());
                    return;
                }
                if (!dest.exists()) {
                    dest.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(dest);
                fos.write(data);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without a storage state, the path is built from the file name alone, starting at the
            // root.
            String dirName = "/" + CoreControler.currentFileTransfer.getFileName();
            File dirF = new File(dirName);
            if (CoreControler.currentFileTransfer.getType() == 32) {
                try {
                    dirF = File.createTempFile("recorder_", ".amr", dirF);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                CoreControler.currentFileTransfer.setFileName(dirF.getAbsolutePath());
            }

            try {
                if (!dirF.exists()) {
                    dirF.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(dirF);
                fos.write(data);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. The trailing separator
     * stops a sibling that only shares the prefix: with base /data/dl, /data/dl/a.txt passes but
     * /data/dl2/a.txt does not, and neither does the directory itself. The IOException from
     * getCanonicalPath is caught by the caller.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * parts[3] is the entry count. Each entry takes four fields starting at index 4: the contact
     * key first and the timestamp fourth. With a count of 2 the loop visits i = 4 and i = 8,
     * reading fields 4..7 and 8..11; a count of 0 adds nothing. Object code 24 reports parts[1]
     * and parts[2] after the loop.
     */
    private void handleSessionEntries(String[] parts) {
        int sessionsReceived = Integer.parseInt(parts[3]);
        for (int i = 4; i <= sessionsReceived * 4; i += 4) {
            String timeStamp = parts[i + 3];
            ContactGroup session = (ContactGroup) CoreControler.contactMap.get(parts[i]);
            boolean addcontact;
            // A known session gets a line with the timestamp; otherwise a new session with sort
            // order 0 is stored under the contact key. Each entry refreshes the lists and the main
            // activity on its own.
            if (session != null) {
                sessionMessage = new ChatLine(new Date(), timeStamp, (byte) 0);
                session.addMember(sessionMessage);
                session.setHidden(true);
                addcontact = true;
            } else {
                addcontact = false;
            }

            if (!addcontact) {
                ContactGroup created = new ContactGroup();
                created.setGroupName(parts[i]);
                created.setSortOrder(0);
                created.addMember(new ChatLine(new Date(), timeStamp, (byte) 0));
                created.setHidden(true);
                CoreControler.contactMap.put(parts[i], created);
            }
            CoreControler.refreshContactViews();

            StringList result = new StringList();
            result.title = SessionListActivity.className;
            result.subtitle = ConversationActivity.className;
            listener.onResultReceived(0, result);
            notifyMainActivity();
            if (CoreControler.account.isEnabled()) {
                startHeartbeat();
            }
        }
        listener.onObjectReceived(24, new Object[] {parts[1], parts[2]});
    }

    /**
     * Runs after a binary block has been fully copied. A file-kind transfer first updates the
     * progress line with type 72. When the transfer is complete, its kind decides where the bytes
     * go, and the entry is removed once that handling found its target. Object code 30 always
     * reports name, id, speed, percent and chunk count, whether the transfer is complete or not.
     */
    private void finishFileTransfer() {
        FileTransfer transfer = (FileTransfer) fileTransfers.get(currentTransferId);
        if (transfer != null) {
            if (transfer.getKind() == transferKindFile && CoreControler.currentFileTransfer != null) {
                CoreControler.currentFileTransfer.setType(72);
                StringList result = new StringList();
                result.title = ConversationActivity.className;
                result.items.add("C_F_PRO2");
                result.items.add(currentTransferId);
                listener.onResultReceived(0, result);
            }
            if (transfer.isComplete() && transfer != null) {
                switch (transfer.getKind()) {
                    // Kind 1 hands the whole transfer to the register screen.
                    case 1: {
                        StringList result = new StringList();
                        result.title = RegisterActivity.className;
                        result.items.add(transfer);
                        listener.onResultReceived(0, result);
                        fileTransfers.remove(transfer.getFileId());
                        break;
                    }
                    // Kind 2 becomes the account's own photo, followed by the U_ICON refresh and
                    // event 12.
                    case 2: {
                        CoreControler.account.setPhoto(transfer.getContent());
                        StringList result1 = new StringList();
                        result1.title = ContactListActivity.className;
                        result1.items.add("U_ICON");
                        listener.onResultReceived(0, result1);
                        listener.onEventReceived(12, null);
                        fileTransfers.remove(transfer.getFileId());
                        break;
                    }
                    case 3:
                        if (CoreControler.currentFileTransfer != null) {
                            // Type 52 marks the finished file, unless the type is already 71 or
                            // 72, in which case it becomes 72.
                            CoreControler.currentFileTransfer.setType(CoreControler.currentFileTransfer.getType() != 71
                                    && CoreControler.currentFileTransfer.getType() != 72 ? 52 : 72);
                            saveReceivedFile(transfer.getContent());
                            // If the sender's chat is open, the conversation is refreshed and
                            // currentFileTransfer is kept. Otherwise, the line at
                            // ConversationActivity.memberIndex in the sender's session takes the
                            // final type, and currentFileTransfer is cleared only when such a
                            // session exists.
                            if (CoreControler.currentContact != null
                                    && CoreControler.currentFileTransfer.getSender().equals(CoreControler.currentContact.getId())) {
                                StringList result2 = new StringList();
                                result2.title = ConversationActivity.className;
                                result2.items.add("C_F_REC");
                                listener.onResultReceived(0, result2);
                                fileTransfers.remove(transfer.getFileId());
                                break;
                            }
                            ChatMessage curr = CoreControler.currentFileTransfer;
                            int mmsType = curr.getType();
                            ArrayList chats = new ArrayList<>(CoreControler.contactMap.values());
                            int cnt = chats.size();
                            for (int i = 0; i < cnt; i++) {
                                ContactGroup chat = (ContactGroup) chats.get(i);
                                if (chat.getId() != null && curr != null && chat.getId().equals(curr.getSender())) {
                                    ((ChatLine) chat.getMembers().get(ConversationActivity.memberIndex)).setLevel(mmsType);
                                    CoreControler.currentFileTransfer = null;
                                    break;
                                }
                            }
                            fileTransfers.remove(transfer.getFileId());
                        }
                        break;
                    case 4:
                        if (CoreControler.currentFileTransfer != null) {
                            // With type 32, saveReceivedFile creates an .amr file and stores its
                            // path as the file name. recordMessage then records that path as a
                            // voice line (type 3), using the transfer's speed as its timestamp.
                            CoreControler.currentFileTransfer.setType(32);
                            saveReceivedFile(transfer.getContent());
                            listener.onObjectReceived(33,
                                    new Object[] {new Integer(CoreControler.currentFileTransfer.getPriority())});
                            recordMessage(CoreControler.currentFileTransfer.getSender(),
                                    currentContactId, CoreControler.currentFileTransfer.getFileName(), transfer.getSpeed(), 3, "C_F_REC");
                            CoreControler.currentFileTransfer = null;
                            fileTransfers.remove(transfer.getFileId());
                        }
                        break;
                    case 5: {
                        // Kind 5 stores the bytes as the avatar of currentContactId, both on the
                        // contact and in the database. If the contact is unknown, the entry stays
                        // in fileTransfers.
                        byte[] fileContents = transfer.getContent();
                        Buddy contact = ChatController.lookupContact(currentContactId);
                        if (contact != null) {
                            contact.setAvatarBytes(fileContents);
                            CoreControler.chatDatabase.updateAvatar(currentContactId, fileContents);
                            StringList result3 = new StringList();
                            result3.title = ContactListActivity.className;
                            result3.items.add("U_C");
                            listener.onResultReceived(0, result3);
                            currentContactId = null;
                            fileTransfers.remove(transfer.getFileId());
                        }
                        break;
                    }
                    case 6:
                        // Kind 6 sets the current transfer to type 52 and refreshes the
                        // conversation.
                        if (CoreControler.currentFileTransfer != null) {
                            CoreControler.currentFileTransfer.setType(52);
                            StringList result2 = new StringList();
                            result2.title = ConversationActivity.className;
                            result2.items.add("C_F_REC");
                            listener.onResultReceived(0, result2);
                            fileTransfers.remove(transfer.getFileId());
                        }
                        break;
                    default:
                        fileTransfers.remove(transfer.getFileId());
                        break;
                }
            }
            listener.onObjectReceived(30, new Object[] {transfer.getFileName(), Integer.valueOf(0),
                    transfer.getFileId(), Integer.valueOf(transfer.getSpeed()),
                    Integer.valueOf((int) transfer.getPercent()), Integer.valueOf(transfer.getChunkCount())});
        }
    }

    /**
     * parts[3] is the contact id and parts[4] the group id. The chat is created with kind 0, or
     * updated and marked online, and it becomes currentContact while a conversation screen is
     * showing. Then everything queued for the contact is sent: each buffered text through object
     * code 26, and one buffered file through object code 18, built from its list's two Strings,
     * Long and Byte.
     */
    private void handleContactAdded(String[] parts) {
        if ("0".equals(parts[2])) {
            String groupId = parts[4];
            String contactId = parts[3];
            ContactGroup session = ChatController.getOrCreateChat(contactId);
            if (session == null) {
                ContactGroup created = new ContactGroup(groupId, contactId, 0);
                CoreControler.contactMap.put(contactId, created);
                CoreControler.refreshContactViews();
                session = created;
            } else {
                session.setGroupId(groupId);
                session.markOnline();
            }
            if (CoreControler.currentActivity() instanceof ConversationActivity) {
                CoreControler.currentContact = session;
            }

            HashMap bufferTable = CoreControler.pendingMessages;
            DebugLog.debug("MCCP Parser ASI contactID=" + contactId);
            if (bufferTable.containsKey(contactId)) {
                for (String str : (ArrayList<String>) bufferTable.get(contactId)) {
                    listener.onObjectReceived(26, new Object[] {groupId, str});
                }
                bufferTable.remove(contactId);
            }
            HashMap fileTable = CoreControler.pendingFiles;
            if (fileTable.containsKey(contactId)) {
                ArrayList list1 = (ArrayList) fileTable.get(contactId);
                listener.onObjectReceived(18, new Object[] {(String) list1.get(0),
                        groupId, (String) list1.get(1), (Long) list1.get(2),
                        (Byte) list1.get(3)});
                fileTable.remove(contactId);
            }
            StringList result = new StringList();
            result.title = SessionListActivity.className;
            result.subtitle = ConversationActivity.className;
            result.items.add("C_CON");
            listener.onResultReceived(0, result);
        } else {
            handleError(parts[0], parts[1], parts[2]);
        }
    }

    /**
     * Starts CoreControler.alertPlayer unless the account is hidden.
     */
    private static void startHeartbeat() {
        if (CoreControler.alertPlayer != null && !CoreControler.account.isHidden()) {
            CoreControler.alertPlayer.start();
        }
    }

    /**
     * Config reply. It keeps the fields in cmd for onSuccess, creates the downloader if absent,
     * requests the config file and opens the notes preferences. Status 0 points the client at the
     * host in parts[3] and the port in parts[4], restarts or redirects the network manager, and
     * shows or fetches upgrade notes. Status 1000 does the same for a forced upgrade, and any
     * other status goes to handleError.
     */
    private void handleConfig(String[] parts) {
        CoreControler.instance.configLoaded = true;
        cmd = parts;
        if (downloader == null) {
            if (HttpNetManager.proxy != null) {
                downloader = new DownloadManager(true);
            } else {
                downloader = new DownloadManager(false);
            }
        }
        // configName holds the tag that onSuccess saved from the previous authenticated config
        // download.
        configTaskId = downloader.download("http://updates.example/config/201c.cfg", this, CoreControler.instance.configName);
        if (parts.length >= 3) {
            try {
                Context applicationContext = CoreControler.instance.getApplicationContext();
                String name = prefsName;
                CoreControler.instance.getApplicationContext();
                prefs = applicationContext.getSharedPreferences(name, 0);
            } catch (Exception ign) {
                ign.printStackTrace();
            }

            if (parts[2].equals("0")) {
                // -1 makes handleError's retry counter drop to -2 on the next config error, so a
                // successful config ends the retries.
                CoreControler.retryCount = -1;
                String version = parts[3];
                String address = parts[4];
                ClientInfo cinfo = CoreControler.clientInfo;
                cinfo.setServerUrl("http://" + version + ":" + address);
                cinfo.setServerHost(version);
                cinfo.setServerPort(address);
                // If HTTP is enabled, or the transport is not HttpNetManager, the current manager
                // is shut down and dropped so that the next connection uses the new address.
                // Otherwise, the HTTP manager's queue is pointed at the new URL. Clearing
                // presenceSent allows a new presence request.
                if (CoreControler.instance.networkManager != null) {
                    CoreControler.presenceSent = false;
                    if (CoreControler.httpEnabled
                            || !(CoreControler.instance.networkManager instanceof HttpNetManager)) {
                        CoreControler.instance.networkManager.shutdown();
                        CoreControler.instance.networkManager = null;
                    } else {
                        ((HttpNetManager) CoreControler.instance.networkManager).applyHostToQueue(cinfo
                                .getServerUrl());
                    }
                }
                // Seven fields mean an upgrade is offered: parts[5] is the version and parts[6]
                // the upgrade location. The notes key is built from the version, so each version's
                // notes are downloaded once. Cached notes show the prompt at once and keep it in
                // pendingUpgrade; missing notes are downloaded and the prompt follows in
                // onSuccess. Without an offer, checkOnline runs.
                if (parts.length >= 7) {
                    String baseUrl = "http://updates.example:9940/version/";
                    String fileName = parts[5] + "_" + "201c.txt";
                    String featureUrl = baseUrl + fileName;
                    String key = "FeatureList" + featureUrl;
                    String features = prefs.getString(key, null);
                    if (features == null) {
                        DebugLog.error("Feature Not Buffered");
                        if (downloader == null) {
                            if (HttpNetManager.proxy != null) {
                                downloader = new DownloadManager(true);
                            } else {
                                downloader = new DownloadManager(false);
                            }
                        }
                        featureTaskId = downloader.download(featureUrl, this);
                    } else {
                        String on = cmd[5];
                        String upgradeUrl = cmd[6];
                        StringList titleContent = new StringList();
                        titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.Upgrade_tip_title));
                        titleContent.items.add(CoreControler.instance.getApplicationContext().
                                getString(R.string.Upgrade_tip_content1)
                                + on
                                + CoreControler.instance.getApplicationContext().
                                getString(R.string.Upgrade_tip_content2) + "\n" + features);
                        titleContent.items.add(2);
                        titleContent.items.add(upgradeUrl);
                        titleContent.items.add(0);
                        CoreControler.instance.pendingUpgrade = titleContent;
                        listener.onResultReceived(10, titleContent);
                    }

                } else {
                    checkOnline();
                }
            } else if (1000 == Integer.parseInt(parts[2])) {
                // Forced upgrade: parts[3] is the version and parts[4] the location. The last item
                // is 1 instead of 0, the prompt is not kept in pendingUpgrade, and the downloader
                // is replaced whenever the notes are missing.
                CoreControler.forceUpdate = true;
                String baseUrl = "http://updates.example:9940/version/";
                String fileName = parts[3] + "_" + "201c.txt";
                String featureUrl = baseUrl + fileName;
                String key = "FeatureList" + featureUrl;
                String features = prefs.getString(key, null);
                if (features == null) {
                    DebugLog.error("Feature Not Buffered");
                    if (HttpNetManager.proxy != null) {
                        downloader = new DownloadManager(true);
                    } else {
                        downloader = new DownloadManager(false);
                    }
                    DebugLog.debug("FeatureUrl is :" + featureUrl);
                    featureTaskId = downloader.download(featureUrl, this);
                } else {
                    String oForce = cmd[3];
                    String upgradeUrl = cmd[4];
                    StringList titleContent = new StringList();
                    titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.Upgrade_tip_title));
                    titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.serv_remindForceUpdate) + oForce + "\n" + features);
                    titleContent.items.add(2);
                    titleContent.items.add(upgradeUrl);
                    titleContent.items.add(1);
                    listener.onResultReceived(10, titleContent);
                }
            } else {
                handleError(parts[0], parts[1], parts[2]);
            }
        }
    }

    /**
     * Posts message 1 to the main activity's handler so that it runs on that handler's thread.
     * Nothing happens when no main activity is registered.
     */
    private static void notifyMainActivity() {
        if (CoreControler.mainActivity != null) {
            MainActivity mainActivity = (MainActivity) CoreControler.mainActivity;
            Message message = new Message();
            message.what = 1;
            mainActivity.handler.sendMessage(message);
        }
    }

    /**
     * Sign-in reply. It drops the matching pending request and ignores the reply after a cancel.
     * On success it stores the session, refreshes the stored account, loads saved chats into
     * contactMap, and sends the user to the login screen or, with auto sign-in, to the contact
     * list with CACHE_CONTACTS. It then starts the parser once and may dispatch the feature check.
     * Failures record the time and go to handleError.
     */
    private void handleLoginResult(String[] parts) {
        CoreControler.loginInProgress = false;

        // Removes the pending request whose key equals the transaction id in parts[1].
        if (CoreControler.pendingRequests != null && CoreControler.pendingRequests.size() > 0) {
            for (Object r : CoreControler.pendingRequests) if (parts[1].equals(((Request) r).key)) CoreControler.pendingRequests.remove(r);
        }
        // The cancel flag is consumed here, so only the first reply after a cancel is ignored.
        if (CoreControler.loginCancelled) {
            CoreControler.loginCancelled = false;
            DebugLog.debug("AASI_INFO=====================CANCEL LOGIN ======================== ");
            return;
        }

        // When this flag is set, a PersonalContact entry is placed under key 30000, before the
        // result is even checked.
        if (CoreControler.sinaWeiboEnabled) {
            CoreControler.contactMap.put("30000", new PersonalContact());
        }
        if (parts[2].equals("0")) {
            CoreControler.passwordCorrect = true;
            CoreControler.loginSucceeded = true;
            DebugLog.debug("AASI gIsPwdCorrect = true ");
            DebugLog.debug("AASI_INFO=======================SUCCESS_STATE_CODE EQUALS 2======================== ");
            CoreControler.sessionId = parts[3];
            CoreControler.loggedIn = true;
            CoreControler.chatDatabase.createUser(CoreControler.account);
            try {
                // Post 7 goes out when the stored entry for this account has a different contact
                // id or a different local flag; for example, local true before and false now gives
                // true from the xor. Any exception here is logged, and sign-in continues.
                ArrayList selfList = CoreControler.chatDatabase.loadSelfAccounts();
                if (selfList != null) {
                    DebugLog.debug("AAT_INFO======================SELF != NULL  ======================== ");
                    CoreControler.chatDatabase.deleteUserData(CoreControler.account.getAccountId());
                    DebugLog.debug("AAT_INFO=====================SELF COUNT =" + selfList.size() + " ======================== ");
                    for (int j = 0; j < selfList.size(); j++) {
                        if (!((UserAccount) selfList.get(j)).getAccountId().equals(CoreControler.account.getAccountId())) {
                            continue;
                        }
                        boolean changed = ((UserAccount) selfList.get(j)).getContactId().equals(CoreControler.account.getContactId());
                        boolean changed2 = ((UserAccount) selfList.get(j)).isLocal() ^ CoreControler.account.isLocal();
                        if (!changed || changed2) {
                            DebugLog.debug("AAT_INFO====================PWD OR AUTOlOGIN INFO CHANGED ======================== ");
                            CoreControler.instance.post(7, null);
                        }
                        break;
                    }
                    DebugLog.debug("AASI_INFO===================PWD AND AUTOLOGIN CHANGED AND CALL DAO ======================== ");
                    CoreControler.chatDatabase.saveContact(CoreControler.account);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // A non-empty fifth field is stored as the device id and announced with event 0.
            if (StringUtils.hasText(parts[4])) {
                CoreControler.clientInfo.setDeviceId(parts[4]);
                listener.onEventReceived(0, null);
                DebugLog.debug("AASI_INFO=======================DEVICE ID= " + parts[4] + " ======================== ");
            }

            // Saved chats are keyed by group name in contactMap, and each receives its member
            // count.
            ArrayList chatList = CoreControler.chatDatabase.loadChats(CoreControler.account.getAccountId());
            if (chatList != null) {
                DebugLog.debug("AASI_INFO=======================HAS CHATS ======================== ");
                CoreControler.chatCount = chatList.size();
                DebugLog.debug("AASI_INFO======================CHATS SIZE= " + chatList.size() + " ======================== ");
                for (int j = 0; j < chatList.size(); j++) {
                    ContactGroup session = (ContactGroup) chatList.get(j);
                    CoreControler.contactMap.put(session.getGroupName(), session);
                }
                CoreControler.refreshContactViews();
                for (int i = 0; i < CoreControler.chatCount; i++) {
                    ContactGroup session = (ContactGroup) chatList.get(i);
                    if (session != null) {
                        session.setCount(session.getMembers().size() >= 0 ? session.getMembers().size() : 0);
                    }
                }
            }
            if (!CoreControler.autoSignIn) {
                DebugLog.debug("AASI_INFO=====================NOT AUTOLOGIN ======================== ");
                StringList errorMsg = new StringList();
                errorMsg.title = LoginActivity.className;
                listener.onResultReceived(0, errorMsg);
            } else {
                DebugLog.debug("AASI_INFO======================AUTOLOGIN  ======================== ");
                StringList errorMsg = new StringList();
                errorMsg.title = ContactListActivity.className;
                errorMsg.items.add("CACHE_CONTACTS");
                listener.onResultReceived(0, errorMsg);
            }
            if (CoreControler.groupMap == null || CoreControler.groupMap.size() == 0) {
                DebugLog.debug("AASI_INFO======================NO GROUPS EXIST ======================== ");
                CoreControler.instance.post(2, null);
            }
            synchronized (this) {
                DebugLog.debug("begin synchronized MCCPParser ASII");
                if (!CoreControler.parserStarted) {
                    CoreControler.instance.dispatch(3, null);
                    CoreControler.parserStarted = true;
                }
                DebugLog.debug("after synchronized MCCPParser RSIC");
            }

            // Dispatches feature check 36 when the counter is a multiple of featureCheckInterval;
            // with interval 10, a counter of 0 fires and moves to 1. In this method the counter
            // only advances when the check fires.
            if (CoreControler.contactTabCount % CoreControler.featureCheckInterval == 0) {
                CoreControler.instance.dispatch(36, new String[] {"1"});
                CoreControler.contactTabCount++;
            }

        } else {
            DebugLog.debug("AASI_INFO=======================ERROR CONTROL ======================== ");
            CoreControler.lastErrorTime = System.currentTimeMillis();
            handleError(parts[0], parts[1], parts[2]);
        }
    }

    /**
     * A title-only result makes the contact list screen reload.
     */
    private void requestContactListRefresh() {
        StringList errorMsg = new StringList();
        errorMsg.title = ContactListActivity.className;
        listener.onResultReceived(0, errorMsg);
    }

    /**
     * CGD handler for the roster change line; entries start at index 2. The first group id found
     * removes that group and ends the whole loop. Any other id is removed from the first group
     * that holds it and recorded in removedContactIds. For entries g1, c5, g1 is removed and c5 is
     * never looked at.
     */
    private static void removeGroupMembers(String[] fields) {
        int length = fields.length;
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < length; i++) {
            String groupId = fields[i];
            if (groupMap1.get(groupId) != null) {
                groupMap1.remove(groupId);
                break;
            }
            for (ContactRegistry mgroup : (Collection<ContactRegistry>) groupMap1.values()) {
                if (mgroup.contacts == null || mgroup.contacts.get(fields[i]) == null) {
                    continue;
                }
                mgroup.removeContact((Buddy) mgroup.contacts.get(fields[i]));
                if (CoreControler.instance.removedContactIds == null) {
                    CoreControler.instance.removedContactIds = new Vector<>();
                }
                CoreControler.instance.removedContactIds.add(fields[i]);
                break;
            }
        }
    }

    /**
     * CGD handler for roster chunks. Contact ids are removed from the first group that holds them
     * and recorded in removedContactIds. The first entry that names a group removes it from the
     * table and from the database, ignoring failures, and ends the loop. For c5, g1, c6: c5 and g1
     * are removed and c6 is skipped.
     */
    private static void removeContacts(String[] fields) {
        int length = fields.length;
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < length; i++) {
            String groupId = fields[i];
            if (groupMap1.get(groupId) == null) {
                for (ContactRegistry mgroup : (Collection<ContactRegistry>) groupMap1.values()) {
                    if (mgroup.contacts == null || mgroup.contacts.get(fields[i]) == null) {
                        continue;
                    }
                    mgroup.removeContact((Buddy) mgroup.contacts.get(fields[i]));
                    if (CoreControler.instance.removedContactIds == null) {
                        CoreControler.instance.removedContactIds = new Vector<>();
                    }
                    CoreControler.instance.removedContactIds.add(fields[i]);
                    break;
                }
                continue;
            }
            groupMap1.remove(groupId);
            try {
                CoreControler.chatDatabase.removeMemberFromGroup(groupId, CoreControler.account
                        .getAccountId());
            } catch (Exception e) {
            }
            break;
        }
    }

    /**
     * Six-field entries: id, three values (the second unescaped), a flag, the group count, then
     * that many group ids. For "c1,a,b,c,1,2,g1,g2" the groups are g1 and g2, and a count of 0
     * uses the default group. An existing contact leaves its old groups only when the count is
     * positive. It is updated through updateInfo when the flag is empty and through updateInfoFull
     * otherwise.
     */
    private static void applyContactUpdates(String[] fields) {
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < fields.length; i++) {
            String[] fields1 = fields[i].split(",");
            ArrayList updatedGroups = new ArrayList<>();

            // parseInt runs on every loop test, and the entry must hold as many group ids as its
            // count says, or the index throws.
            for (int j = 6; j < Integer.parseInt(fields1[5]) + 6; j++) {
                updatedGroups.add(fields1[j]);
            }
            if (updatedGroups.size() <= 0) {
                updatedGroups.add("_msnv7_default_group_" + CoreControler.account.getAccountId());
                DebugLog.debug("add to default group =" + StringUtils.unescapeField(fields1[2]) + ",cid="
                        + fields1[0]);
            }
            Buddy foundContact = null;
            for (ContactRegistry group : (Collection<ContactRegistry>) CoreControler.groupMap.values()) {
                foundContact = (Buddy) group.contacts.get(fields1[0]);
                if (foundContact != null) {
                    break;
                }
            }

            if (foundContact != null) {
                if (Integer.parseInt(fields1[5]) > 0) {
                    String[] groupIds = foundContact.getGroups();
                    for (int a = 0; a < groupIds.length; a++) {
                        ContactRegistry group2 = (ContactRegistry) groupMap1.get(groupIds[a]);
                        if (group2 != null) {
                            group2.removeContact(foundContact);
                        }
                    }
                }
                if ("".equals(fields1[4])) {
                    foundContact.updateInfo(fields1[1], StringUtils
                            .unescapeField(fields1[2]), fields1[3], Integer.parseInt(fields1[5]),
                            (String[]) updatedGroups.toArray(new String[0]));
                } else {
                    foundContact.updateInfoFull(fields1[1], StringUtils.unescapeField(fields1[2]),
                            fields1[3], "1".equals(fields1[4]), Integer.parseInt(fields1[5]),
                            (String[]) updatedGroups.toArray(new String[0]));
                }

                // Membership is checked by getEmail, while the lookup above uses the id in field
                // 0. Group ids not in the table are ignored.
                for (int b = 0; b < updatedGroups.size(); b++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(b));
                    if (checkGroup != null
                            && (checkGroup.contacts.get(foundContact.getEmail()) == null)) {
                        checkGroup.addContact(foundContact);
                    }
                }

            } else {
                Buddy created = new Buddy(fields1[0], fields1[1], StringUtils
                        .unescapeField(fields1[2]), fields1[3], "1".equals(fields1[4]), Integer
                        .parseInt(fields1[5]), (String[]) updatedGroups.toArray(new String[0]));
                created.selected = true;
                created.changed = true;
                // A new contact with neither name nor alias returns from the whole method, so
                // later entries in this section are not applied.
                if (created.getName() == null && created.getAlias() == null) {
                    return;
                }
                if (created.getName() == null && created.getAlias() != null) {
                    created.setAlias(created.getAlias());
                    if (created.getPhone() == null) {
                        created.setPhone(created.getAlias());
                    }
                }
                for (int c = 0; c < updatedGroups.size(); c++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(c));
                    if (checkGroup != null
                            && (checkGroup.contacts.get(created.getEmail()) == null)) {
                        checkGroup.addContact(created);
                    }
                }
            }
        }
    }

    /**
     * Nine-field entries: the six-field layout with rank at 5, a status at 6 and an unescaped
     * status text at 7, then the count at 8 and groups from 9, for example
     * "c1,a,b,c,,3,1,hi,1,g1". The default group is used only for new contacts, so an existing
     * contact with count 0 stays in its current groups.
     */
    private static void applyContactUpdatesExtended(String[] fields) {
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < fields.length; i++) {
            String[] fields2 = fields[i].split(",");
            ArrayList updatedGroups = new ArrayList<>();

            for (int j = 9; j < Integer.parseInt(fields2[8]) + 9; j++) {
                updatedGroups.add(fields2[j]);
            }

            Buddy foundContact = null;
            for (ContactRegistry group : (Collection<ContactRegistry>) CoreControler.groupMap.values()) {
                foundContact = (Buddy) group.contacts.get(fields2[0]);
                if (foundContact != null) {
                    break;
                }
            }

            if (foundContact != null) {
                if (Integer.parseInt(fields2[8]) > 0) {
                    String[] groupIds = foundContact.getGroups();
                    for (int a = 0; a < groupIds.length; a++) {
                        ContactRegistry group2 = (ContactRegistry) groupMap1.get(groupIds[a]);
                        if (group2 != null) {
                            group2.removeContact(foundContact);
                        }
                    }
                }
                if ("".equals(fields2[4])) {
                    foundContact.updateInfo(fields2[1], StringUtils
                            .unescapeField(fields2[2]), fields2[3], Integer.parseInt(fields2[8]),
                            (String[]) updatedGroups.toArray(new String[0]));
                } else {
                    foundContact.updateInfoFull(fields2[1], StringUtils.unescapeField(fields2[2]),
                            fields2[3], "1".equals(fields2[4]), Integer.parseInt(fields2[8]),
                            (String[]) updatedGroups.toArray(new String[0]));
                }

                for (int b = 0; b < updatedGroups.size(); b++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(b));
                    // addContact runs for every listed group. The entry stored under getEmail then
                    // receives the rank and status text, and a status notification when the
                    // contact's state is 0.
                    if (checkGroup != null) {
                        checkGroup.addContact(foundContact);
                        ((Buddy) checkGroup.contacts.get(foundContact.getEmail())).setRank(Integer.parseInt(fields2[5].trim()));
                        if (foundContact.getState() == 0) {
                            ((Buddy) checkGroup.contacts.get(foundContact.getEmail())).showStatusNotification(Integer.parseInt(fields2[6].trim()), checkGroup);
                        }
                        ((Buddy) checkGroup.contacts.get(foundContact.getEmail())).setStatusText(StringUtils
                                .unescapeField(fields2[7]));
                    }
                }

            } else {
                if (updatedGroups.size() <= 0) {
                    updatedGroups.add("_msnv7_default_group_" + CoreControler.account.getAccountId());
                    DebugLog.debug("add to default group =" + StringUtils.unescapeField(fields2[2]) + ",cid="
                            + fields2[0]);
                }

                Buddy created = new Buddy(fields2[0], fields2[1], StringUtils
                        .unescapeField(fields2[2]), fields2[3], "1".equals(fields2[4]), Integer
                        .parseInt(fields2[8]), (String[]) updatedGroups.toArray(new String[0]));
                created.selected = true;
                created.changed = true;
                if (created.getName() == null && created.getAlias() == null) {
                    return;
                }
                if (created.getName() == null && created.getAlias() != null) {
                    created.setAlias(created.getAlias());
                    if (created.getPhone() == null) {
                        created.setPhone(created.getAlias());
                    }
                }
                for (int c = 0; c < updatedGroups.size(); c++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(c));
                    if (checkGroup != null) {
                        checkGroup.addContact(created);
                        ((Buddy) checkGroup.contacts.get(created.getEmail())).setRank(Integer.parseInt(fields2[5].trim()));
                        if (created.getState() == 0) {
                            ((Buddy) checkGroup.contacts.get(created.getEmail())).showStatusNotification(Integer.parseInt(fields2[6].trim()), checkGroup);
                        }
                        ((Buddy) checkGroup.contacts.get(created.getEmail())).setStatusText(StringUtils
                                .unescapeField(fields2[7]));
                    }
                }
            }
        }
    }

    /**
     * Same six-field layout as applyContactUpdates, but the default group is used only for new
     * contacts, so an existing contact with count 0 keeps its groups.
     */
    private static void applyContactsAddAlt(String[] fields) {
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < fields.length; i++) {
            String[] fields1 = fields[i].split(",");
            ArrayList updatedGroups = new ArrayList<>();
            DebugLog.debug("!!!!!!!!OBJECTID IS :" + fields1[0] + "!!!!!!!!!!!!!!");

            for (int j = 6; j < Integer.parseInt(fields1[5]) + 6; j++) {
                updatedGroups.add(fields1[j]);
            }

            Buddy foundContact = null;
            for (ContactRegistry group : (Collection<ContactRegistry>) CoreControler.groupMap.values()) {
                foundContact = (Buddy) group.contacts.get(fields1[0]);
                if (foundContact != null) {
                    break;
                }
            }

            if (foundContact != null) {
                if (Integer.parseInt(fields1[5]) > 0) {
                    String[] groupIds = foundContact.getGroups();
                    for (int a = 0; a < groupIds.length; a++) {
                        ContactRegistry group2 = (ContactRegistry) groupMap1.get(groupIds[a]);
                        if (group2 != null) {
                            group2.removeContact(foundContact);
                        }
                    }
                }
                if ("".equals(fields1[4])) {
                    foundContact.updateInfo(fields1[1], StringUtils
                            .unescapeField(fields1[2]), fields1[3], Integer.parseInt(fields1[5]),
                            (String[]) updatedGroups.toArray(new String[0]));
                } else {
                    foundContact.updateInfoFull(fields1[1], StringUtils.unescapeField(fields1[2]),
                            fields1[3], "1".equals(fields1[4]), Integer.parseInt(fields1[5]),
                            (String[]) updatedGroups.toArray(new String[0]));
                }

                for (int b = 0; b < updatedGroups.size(); b++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(b));
                    if (checkGroup != null
                            && (checkGroup.contacts.get(foundContact.getEmail()) == null)) {
                        checkGroup.addContact(foundContact);
                    }
                }

            } else {
                if (updatedGroups.size() <= 0) {
                    updatedGroups.add("_msnv7_default_group_" + CoreControler.account.getAccountId());
                    DebugLog.debug("add to default group =" + StringUtils.unescapeField(fields1[2]) + ",cid="
                            + fields1[0]);
                }
                Buddy created = new Buddy(fields1[0], fields1[1], StringUtils
                        .unescapeField(fields1[2]), fields1[3], "1".equals(fields1[4]), Integer
                        .parseInt(fields1[5]), (String[]) updatedGroups.toArray(new String[0]));
                created.changed = true;
                created.selected = true;
                if (created.getName() == null && created.getAlias() == null) {
                    return;
                }
                if (created.getName() == null && created.getAlias() != null) {
                    created.setAlias(created.getAlias());
                    if (created.getPhone() == null) {
                        created.setPhone(created.getAlias());
                    }
                }
                for (int c = 0; c < updatedGroups.size(); c++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(c));
                    if (checkGroup != null
                            && (checkGroup.contacts.get(created.getEmail()) == null)) {
                        checkGroup.addContact(created);
                    }
                }
            }
        }
    }

    /**
     * Same nine-field layout as applyContactUpdatesExtended, but the default group applies to
     * existing contacts too, so one with count 0 is also added to the default group.
     */
    private static void applyContactsChanged(String[] fields) {
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < fields.length; i++) {
            String[] fields2 = fields[i].split(",");
            DebugLog.debug("------------In CUROCR And Current Contact Is " + fields2[1] + "-------------------");
            ArrayList updatedGroups = new ArrayList<>();
            for (String value : fields2) {
                DebugLog.debug(value);
            }
            for (int j = 9; j < Integer.parseInt(fields2[8]) + 9; j++) {
                updatedGroups.add(fields2[j]);
            }
            if (updatedGroups.size() <= 0) {
                updatedGroups.add("_msnv7_default_group_" + CoreControler.account.getAccountId());
                DebugLog.debug("add to default group =" + StringUtils.unescapeField(fields2[2]) + ",cid="
                        + fields2[0]);
            }

            Buddy foundContact = null;
            for (ContactRegistry group : (Collection<ContactRegistry>) CoreControler.groupMap.values()) {
                foundContact = (Buddy) group.contacts.get(fields2[0]);
                if (foundContact != null) {
                    break;
                }
            }

            if (foundContact != null) {
                if (Integer.parseInt(fields2[8]) > 0) {
                    String[] groupIds = foundContact.getGroups();
                    for (int a = 0; a < groupIds.length; a++) {
                        ContactRegistry group2 = (ContactRegistry) groupMap1.get(groupIds[a]);
                        if (group2 != null) {
                            group2.removeContact(foundContact);
                        }
                    }
                }
                if ("".equals(fields2[4])) {
                    foundContact.updateInfo(fields2[1], StringUtils
                            .unescapeField(fields2[2]), fields2[3], Integer.parseInt(fields2[8]),
                            (String[]) updatedGroups.toArray(new String[0]));
                } else {
                    foundContact.updateInfoFull(fields2[1], StringUtils.unescapeField(fields2[2]),
                            fields2[3], "1".equals(fields2[4]), Integer.parseInt(fields2[8]),
                            (String[]) updatedGroups.toArray(new String[0]));
                }

                for (int b = 0; b < updatedGroups.size(); b++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(b));
                    if (checkGroup != null) {
                        DebugLog.debug("----------------Add In " + checkGroup.getDescription() + "-----------------------");
                        checkGroup.addContact(foundContact);
                        ((Buddy) checkGroup.contacts.get(foundContact.getEmail())).setRank(Integer.parseInt(fields2[5].trim()));
                        if (foundContact.getState() == 0) {
                            ((Buddy) checkGroup.contacts.get(foundContact.getEmail())).showStatusNotification(Integer.parseInt(fields2[6].trim()), checkGroup);
                        }
                        ((Buddy) checkGroup.contacts.get(foundContact.getEmail())).setStatusText(
                                StringUtils.unescapeField(fields2[7]));
                    }
                }

            } else {
                Buddy created = new Buddy(fields2[0], fields2[1], StringUtils
                        .unescapeField(fields2[2]), fields2[3], "1".equals(fields2[4]), Integer
                        .parseInt(fields2[8]), (String[]) updatedGroups.toArray(new String[0]));
                created.changed = true;
                created.selected = true;
                if (created.getName() == null && created.getAlias() == null) {
                    return;
                }
                if (created.getName() == null && created.getAlias() != null) {
                    created.setAlias(created.getAlias());
                    if (created.getPhone() == null) {
                        created.setPhone(created.getAlias());
                    }
                }
                for (int c = 0; c < updatedGroups.size(); c++) {
                    ContactRegistry checkGroup = (ContactRegistry) groupMap1.get(updatedGroups
                            .get(c));
                    if (checkGroup != null) {
                        DebugLog.debug("----------------Add In " + checkGroup.getDescription() + "-----------------------");
                        checkGroup.addContact(created);
                        ((Buddy) checkGroup.contacts.get(created.getEmail())).setRank(Integer.parseInt(fields2[5].trim()));
                        if (created.getState() == 0) {
                            ((Buddy) checkGroup.contacts.get(created.getEmail())).showStatusNotification(Integer.parseInt(fields2[6].trim()), checkGroup);
                        }
                        ((Buddy) checkGroup.contacts.get(created.getEmail())).setStatusText(StringUtils
                                .unescapeField(fields2[7]));
                    }
                }
            }
        }
    }

    /**
     * Each "groupId,description" entry renames a known group or creates a new one, and the change
     * is persisted either way. Afterwards the list is marked dirty and dispatch 0 carries ADG.
     */
    private static void applyGroupAdds(String[] fields) {
        Hashtable groupMap1 = CoreControler.groupMap;

        for (int i = 2; i < fields.length; i++) {
            String[] fields1 = fields[i].split(",");
            ContactRegistry group3 = (ContactRegistry) groupMap1.get(fields1[0]);
            if (group3 != null) {
                group3.setDescription(StringUtils.unescapeField(fields1[1]));
                CoreControler.chatDatabase.updateGroup(group3);
            } else {
                ContactRegistry created = new ContactRegistry(fields1[0], StringUtils.unescapeField(fields1[1]));
                groupMap1.put(created.getName(), created);
                CoreControler.chatDatabase.saveGroup(created);
            }
        }
        CoreControler.listDirty = true;

        StringList celist = new StringList();
        celist.items.add("ADG");
        CoreControler.instance.dispatch(0, celist);
    }

    /**
     * Same group update or creation as applyGroupAdds, without the ADG dispatch.
     */
    private static void addContactsToGroups(String[] fields) {
        for (int i = 2; i < fields.length; i++) {
            String[] fields1 = fields[i].split(",");
            ContactRegistry group3 = (ContactRegistry) CoreControler.groupMap.get(fields1[0]);
            if (group3 != null) {
                group3.setDescription(StringUtils.unescapeField(fields1[1]));
                CoreControler.chatDatabase.updateGroup(group3);
            } else {
                ContactRegistry created = new ContactRegistry(fields1[0], StringUtils.unescapeField(fields1[1]));
                CoreControler.groupMap.put(created.getName(), created);
                CoreControler.chatDatabase.saveGroup(created);
            }
        }
        CoreControler.listDirty = true;
    }

    /**
     * Shows the connection error, shuts down and drops the network manager, and discards buffered
     * partial bytes so they are not joined to a later connection's data. It then disconnects,
     * resets the session and drops the pending requests.
     */
    public final void onConnectError() {
        StringList errorMsg = new StringList();
        errorMsg.addString(R.string.connerror);
        listener.onResultReceived(7, errorMsg);
        if (CoreControler.instance.networkManager != null) {
            CoreControler.instance.networkManager.shutdown();
            CoreControler.instance.networkManager = null;
        }
        pendingBytes = null;
        CoreControler.instance.disconnectAll();
        CoreControler.resetSession();

        if (CoreControler.pendingRequests != null) {
            CoreControler.pendingRequests.clear();
            CoreControler.pendingRequests = null;
        }
    }

    /**
     * Only logs. A failed roster download changes no state here.
     */
    @Override
    public final void onFailed(int taskId, String downloadedUrl) {
        Log.v("download", "taskid=" + taskId + ",downloadedUrl=" + downloadedUrl);
        if (downloadTaskId == taskId) {
            DebugLog.error("!!!!!FileDownload Finish!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Routes a finished download by its task id. Empty data is dropped, except for the roster and
     * feature-notes tasks, which handle missing data themselves.
     */
    @Override
    public final void onSuccess(int taskId, byte[] data, boolean isAuthentication, String eTag) {

        // A failed download (null data) still ends the roster's download, and an upgrade's prompt
        // still shows, without its notes.
        if ((data == null || data.length == 0) && taskId != downloadTaskId && taskId != featureTaskId) {
            return;
        }
        // The roster task ends sync tag 1 and the downloading flag whatever arrived. The roster is
        // parsed only when the length matches downloadLength, for example 2048 announced and 2048
        // received. rcrReceived is set before the CRLF-separated lines go through parseRcr. On a
        // mismatch, object code 43 is not sent.
        if (taskId == downloadTaskId) {
            CoreControler.loginStage = 4;
            if (CoreControler.pendingSyncTags != null) {
                CoreControler.pendingSyncTags.remove("1");
            }
            CoreControler.downloadingRcr = false;
            if (data != null && data.length == downloadLength) {
                DebugLog.error("!!!!!!!!!!!!!!!!!!!RCR is Here   ");
                DebugLog.error("!!!!!!!!!!!!!!!!!!!Download bytes length is:" + data.length + "!!!!!!!!!!!!!!!!");
                String rString;
                try {
                    rString = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    rString = null;
                }
                DebugLog.debug(rString);
                CoreControler.rcrReceived = true;
                String[] cmds = rString.split("\r\n");
                for (int i = 0; i < cmds.length; i++) {
                    parseRcr(cmds[i]);
                }

                DebugLog.debug("---------------------Start NickName Sync-----------------------");
                listener.onObjectReceived(43, null);
                return;
            }
        } else if (taskId == featureTaskId) {
            // The notes are decoded with the platform default charset, and line endings are turned
            // into LF. The cache key is built the same way as in handleConfig, so the next config
            // for that version finds the notes. The prompt is shown even when nothing arrived,
            // just without notes.
            String temp = data == null ? null : new String(data).replace("\r\n", "\n");
            if (cmd[2].equals("0")) {
                String baseUrl = "http://updates.example:9940/version/";
                String fileName = cmd[5] + "_" + "201c.txt";
                String featureUrl = baseUrl + fileName;
                String key = "FeatureList" + featureUrl;
                if (featureUrl != null && temp != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, temp);
                    editor.commit();
                }
                StringList titleContent = new StringList();
                titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.Upgrade_tip_title));
                titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.Upgrade_tip_content1)
                        + cmd[5]
                        + CoreControler.instance.getApplicationContext().getString(R.string.Upgrade_tip_content2)
                        + "\n"
                        + (temp == null ? "" : temp));
                titleContent.items.add(2);
                titleContent.items.add(cmd[6]);
                titleContent.items.add(0);
                CoreControler.instance.pendingUpgrade = titleContent;
                listener.onResultReceived(10, titleContent);
            } else if (1000 == Integer.parseInt(cmd[2])) {
                String baseUrl = "http://updates.example:9940/version/";
                String fileName = cmd[3] + "_" + "201c.txt";
                String featureUrl = baseUrl + fileName;
                String key = "FeatureList" + featureUrl;
                if (featureUrl != null && temp != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(key, temp);
                    editor.commit();
                }
                StringList titleContent = new StringList();
                titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.Upgrade_tip_title));
                titleContent.items.add(CoreControler.instance.getApplicationContext().getString(R.string.serv_remindForceUpdate)
                        + cmd[3]
                        + "\n"
                        + (temp == null ? "" : temp));
                titleContent.items.add(2);
                titleContent.items.add(cmd[4]);
                titleContent.items.add(1);
                listener.onResultReceived(10, titleContent);
            }
        } else if (taskId == configTaskId && isAuthentication) {
            CoreControler.instance.configName = eTag;
            SharedPreferences.Editor editor = CoreControler.instance.getSharedPreferences("msn_debug", Context.MODE_PRIVATE).edit();
            editor.putString("currModifyKey", eTag);
            editor.commit();
            try {
                FileOutputStream fos = CoreControler.instance.getApplicationContext().openFileOutput("201c.cfg",
                        Context.MODE_PRIVATE);
                try {
                    fos.write(data);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (taskId == adTaskId && pendingAd != null) {
            pendingAd.image = BitmapFactory.decodeByteArray(data, 0, data.length);
            CoreControler.instance.adInfo = pendingAd;
            StringList adList = new StringList();
            adList.title = ContactListActivity.className;
            adList.items.add("ADG");
            listener.onResultReceived(0, adList);
        }
    }

    /**
     * Records an incoming item in the session under contactID and refreshes the screens. mmsType 1
     * is text, 3 is voice (line level 32), 5 is an image and 7 is another file. A missing session
     * is created with the item and reported once through object code 25. Items for the open chat
     * refresh the conversation, and background items raise result 13.
     */
    public final void recordMessage(String sessionId, String contactID,
            String text, int timestamp, int mmsType, String protocolName) {

        ContactGroup session = (ContactGroup) CoreControler.contactMap.get(contactID);

        if (session != null) {
            // "0" is the session of a command's reply in a chat that has none yet: it gives the
            // chat none, and the reply is not unread
            if (!"0".equals(sessionId)) {
                session.setGroupId(sessionId);
            }
            ArrayList buf = session.getMembers();
            int count = buf.size();

            switch (mmsType) {
                case 1: {
                    if (count == 0) {
                        pendingMessage = new ChatLine(null, 1);
                        session.addMember(pendingMessage);
                    } else {
                        int lastIndex = count - 1;
                        pendingMessage = (ChatLine) buf.get(lastIndex);
                    }

                    // A last line that is not text is never merged into; a new text line is added
                    // instead.
                    if (pendingMessage.getLevel() != 1) {
                        pendingMessage = new ChatLine(null, 1);
                        session.addMember(pendingMessage);
                    }

                    if ((System.currentTimeMillis() - pendingMessage.getTimestamp().getTime()) > 60000L) {
                        pendingMessage = new ChatLine(text, 1);
                        session.addMember(pendingMessage);
                        break;
                    }
                    String chatText = pendingMessage.getText();
                    pendingMessage.setText(StringUtils.hasText(chatText) ? (chatText + "\n" + text) : text);
                    break;
                }
                case 3:
                    session.addMember(new ChatLine(text, 32, timestamp));
                    break;
                case 5:
                    session.addMember(new ChatLine(text, 5, timestamp));
                    break;
                case 7:
                    session.addMember(new ChatLine(text, 7, timestamp));
                    break;
                default:
                    break;
            }
            // Items for a chat that is not active are marked hidden, except for session "0".
            if (!CoreControler.isActiveChat(sessionId) && !"0".equals(sessionId)) {
                session.setHidden(true);
            }
            // Voice items get no conversation notice.
            if (mmsType != 3) {
                sendFileRecordNotice(protocolName);
            }
            if (!CoreControler.isActiveChat(sessionId)) {
                notifyMainActivity();
            }
        } else {
            // Without a session, the line is built first. getOrCreateChat then decides whether it
            // becomes the first line of a new ContactGroup or is appended to the chat it returns.
            switch (mmsType) {
                case 1:
                    pendingMessage = new ChatLine(text, 1);
                    break;
                case 3:
                    pendingMessage = new ChatLine(text, 32, timestamp);
                    break;
                case 5:
                    pendingMessage = new ChatLine(text, 5, timestamp);
                    break;
                case 7:
                    pendingMessage = new ChatLine(text, 7, timestamp);
                    break;
                default:
                    break;
            }

            session = ChatController.getOrCreateChat(contactID);

            if (session == null) {
                session = new ContactGroup(sessionId, pendingMessage, contactID,
                        CoreControler.account.getAccountId());
                CoreControler.contactMap.put(contactID, session);
                CoreControler.refreshContactViews();
                session.selected = true;
                listener.onObjectReceived(25, sessionId);
            } else {
                session.setGroupId(sessionId);
                session.addMember(pendingMessage);
                // The selected flag makes object code 25 fire once per chat.
                if (!session.selected) {
                    listener.onObjectReceived(25, sessionId);
                    session.selected = true;
                }
            }
            session.setHidden(true);
            StringList result = new StringList();
            result.title = SessionListActivity.className;
            listener.onResultReceived(0, result);
            if (mmsType != 3) {
                sendFileRecordNotice(protocolName);
            }
            notifyMainActivity();
        }
        // The open chat is matched by session id. In the background the chat is also unhidden, and
        // result 13 carries 1, the contact, the session and the text.
        if ((CoreControler.currentContact != null) && (sessionId.equals(CoreControler.currentContact.getId()))) {
            if (!CoreControler.isInBackground) {
                CoreControler.currentContact.setHidden(false);
                StringList result = new StringList();
                result.title = ConversationActivity.className;
                listener.onResultReceived(0, result);
            } else {
                StringList result = new StringList();
                result.title = ConversationActivity.className;
                CoreControler.currentContact.setHidden(false);
                ((ContactGroup) CoreControler.contactMap.get(contactID)).setHidden(false);
                listener.onResultReceived(0, result);
                Buddy contact = ChatController.lookupContact(contactID);

                StringList msg = new StringList();
                msg.items.add(new Integer(1));
                msg.items.add(contact);
                msg.items.add(session);
                msg.items.add(text);
                listener.onResultReceived(13, msg);
            }
            if (!CoreControler.isActiveChat(sessionId)) {
                notifyMainActivity();
            }
        } else {
            // Items for other chats refresh the session list in the foreground or raise result 13
            // in the background. The conversation and the main activity are refreshed in both
            // cases.
            if (!CoreControler.isInBackground) {
                StringList result = new StringList();
                result.title = SessionListActivity.className;
                listener.onResultReceived(0, result);
            } else {
                Buddy contact = ChatController.lookupContact(contactID);

                StringList msg = new StringList();
                msg.items.add(new Integer(1));
                msg.items.add(contact);
                msg.items.add(session);
                msg.items.add(text);
                listener.onResultReceived(13, msg);
            }
            StringList result = new StringList();
            result.title = ConversationActivity.className;
            listener.onResultReceived(0, result);
            notifyMainActivity();
        }

        if (CoreControler.account.isEnabled()) {
            startHeartbeat();
        }
    }

    /**
     * Joins new bytes to the buffered leftovers, finishes a binary block in progress, then cuts
     * the buffer into CRLF lines for parseCommand. Binary blocks that follow command 4 are copied
     * into their transfer, and bytes after the last complete line are kept. Synchronized so that
     * leftovers and binary state are never changed by two calls at once.
     */
    public final synchronized void onDataReceived(byte[] bytes) {
        DebugLog.debug("begin synchronized MCCPParser parser");
        // Oversized buffers are only logged; they are still parsed.
        if (bytes.length > 10240) {
            DebugLog.error("return package larger than 10K:" + bytes.length);
        }

        // Leftovers go first: 3 buffered bytes and 5 new ones give an 8-byte buffer starting with
        // the old bytes.
        if (pendingBytes != null && pendingBytes.length > 0) {
            byte[] temp = new byte[bytes.length + pendingBytes.length];
            System.arraycopy(pendingBytes, 0, temp, 0, pendingBytes.length);
            System.arraycopy(bytes, 0, temp, pendingBytes.length, bytes.length);
            pendingBytes = null;
            bytes = temp;
        }

        int start;
        int end;
        // Bytes still owed to a block are consumed first. If they cover the whole buffer (200
        // owed, 150 received), all 150 are appended, 50 remain owed and the call returns. If not
        // (200 owed, 250 received), the first 200 complete the transfer and line scanning starts
        // at index 200.
        if (inBinaryBlock) {
            // the buffer starts with the remainder of a binary file block
            FileTransfer transfer = (FileTransfer) fileTransfers.get(currentTransferId);
            int byteCount = transfer.getTimestampOffset();
            int dataLen = transfer.getPriority();
            int tempEnd = bytes.length - 1;
            if (dataLen > tempEnd) {
                byte[] dataTempBytes = new byte[tempEnd + 1];
                System.arraycopy(bytes, 0, dataTempBytes, 0, dataTempBytes.length);
                transfer.appendData(byteCount, dataTempBytes);
                transfer.setTotalLength(byteCount + dataTempBytes.length);
                transfer.setPriority(dataLen - dataTempBytes.length);
                if (transfer.getPriority() == 0) {// finish transfer
                    finishFileTransfer();
                    inBinaryBlock = false;
                }
                return;
            }
            start = dataLen;
            byte[] dataTempBytes = new byte[start];
            System.arraycopy(bytes, 0, dataTempBytes, 0, dataTempBytes.length);
            transfer.appendData(byteCount, dataTempBytes);
            finishFileTransfer();
            inBinaryBlock = false;
            // Scanning resumes one index later because a line end is found by looking back at the
            // byte before the current one; start still marks the first byte after the block.
            end = start + 1;
        } else {
            end = 0;
            start = 0;
        }
        // A line ends where '\r' is followed by '\n'. For "AB\r\nCD" the match comes at index 3,
        // bytes 0..3 form the command and scanning continues at 4; "CD" has no ending and is kept
        // in pendingBytes.
        while (end < bytes.length) {
            boolean match = ((end > 0) && (bytes[end - 1] == '\r') && (bytes[end] == '\n'));

            if (match) {
                byte[] newBytes = new byte[end - start + 1];
                System.arraycopy(bytes, start, newBytes, 0, newBytes.length);
                end++;
                try {
                    parseCommand(newBytes);
                } catch (CmdNeedResendException ce) {
                    // Bakup pending commands
                    if (end < bytes.length - 1) {
                        // The bytes after the failing line are saved when at least two remain, so
                        // the next call parses them. The exception then goes on to the caller.
                        pendingBytes = new byte[bytes.length - end];
                        System.arraycopy(bytes, end, pendingBytes, 0, pendingBytes.length);
                    }
                    throw ce;
                }
                // Command 4 has just switched to binary mode, so the block starts right after the
                // line.
                if (inBinaryBlock) {
                    // a binary file block follows the command line
                    FileTransfer transfer = (FileTransfer) fileTransfers.get(currentTransferId);
                    int byteCount = transfer.getTimestampOffset();
                    int dataLen = transfer.getPriority();
                    int tempEnd = bytes.length - (end + 1);
                    // A block that fits with at least one byte after it is copied whole. With a
                    // 100-byte buffer, a line ending at 40 and a 50-byte block, bytes 40..89 are
                    // copied and the next line starts at 90. A block of 60 or more takes the rest:
                    // 70 leaves 10 owed, while 60 finishes exactly.
                    if (dataLen <= tempEnd) {
                        start = dataLen + end;
                        byte[] dataTempBytes = new byte[start - end];
                        System.arraycopy(bytes, end, dataTempBytes, 0, dataTempBytes.length);
                        transfer.appendData(byteCount, dataTempBytes);
                        finishFileTransfer();
                        inBinaryBlock = false;
                        end = start + 1;
                        continue;
                    }
                    int last = tempEnd + end;
                    byte[] dataTempBytes = new byte[last - end + 1];
                    System.arraycopy(bytes, end, dataTempBytes, 0, dataTempBytes.length);
                    transfer.appendData(byteCount, dataTempBytes);
                    transfer.setTotalLength(dataTempBytes.length + byteCount);
                    transfer.setPriority(dataLen - dataTempBytes.length);
                    end = last + 1;
                    if (transfer.getPriority() == 0) {// finish transfer
                        finishFileTransfer();
                        inBinaryBlock = false;
                        start = end;
                        continue;
                    }
                }
                start = end;
                continue;
            }
            end++;
        }

        // Unfinished trailing bytes are kept. start equals end when the buffer ended exactly on a
        // line or block boundary.
        if (start != end) {
            pendingBytes = new byte[end - start];
            System.arraycopy(bytes, start, pendingBytes, 0, pendingBytes.length);
        }
        DebugLog.debug("after synchronized MCCPParser parser");
    }

    /**
     * Same teardown as onConnectError, but it reports the timeout text.
     */
    public final void onTimeout() {
        StringList errorMsg = new StringList();
        errorMsg.addString(R.string.timeout);
        listener.onResultReceived(7, errorMsg);
        if (CoreControler.instance.networkManager != null) {
            CoreControler.instance.networkManager.shutdown();
            CoreControler.instance.networkManager = null;
        }
        pendingBytes = null;
        CoreControler.instance.disconnectAll();
        CoreControler.resetSession();

        if (CoreControler.pendingRequests != null) {
            CoreControler.pendingRequests.clear();
            CoreControler.pendingRequests = null;
        }
    }

    /**
     * Sends the presence request for a stored account, or switches to the
     * HTTP proxy address when the HTTP transport is in use.
     */
    public final void checkOnline() {
        // Without HTTP, a stored local account with both ids sends a presence request once per
        // presenceSent cycle. An empty group table also raises event 2.
        if (!CoreControler.httpEnabled) {
            if ((CoreControler.account != null)
                    && (CoreControler.account.isLocal())) {
                UserAccount contact = CoreControler.account;
                if ((contact != null) && (contact.getAccountId() != null) && (contact.getContactId() != null)) {
                    if (!CoreControler.presenceSent) {
                        listener.onObjectReceived(39, new Object[] {contact.getAccountId(), contact.getContactId()});
                        CoreControler.presenceSent = true;
                    }
                    if (CoreControler.groupMap.values().size() <= 0) {
                        listener.onEventReceived(2, null);
                    }
                }
            }
        } else {
            // With HTTP, the proxy address is rebuilt from the configured host and port before
            // object code 1 is sent.
            CoreControler.httpUrl = "http://" + CoreControler.clientInfo.getServerHost() + ":" + CoreControler.clientInfo.getServerPort();
            listener.onObjectReceived(1, null);
        }
    }
}
