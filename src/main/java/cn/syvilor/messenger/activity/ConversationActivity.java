/*
 * Runs the chat screen for one contact. openChat resolves the contact and its ContactGroup from
 * the intent, and refreshMessages copies the group's members into messages, from which the fill
 * methods build one bubble per index. Sends go through CoreControler.onObjectReceived, and a
 * file's bubble is added to the chat first so memberIndex can point at it. Transfer state is
 * shared through statics that onRestoreState, the stop listeners and the ConversationProgressTask
 * on progressTimer read and clear: memberIndex, downloadFileId, progressTimer and
 * CoreControler.currentFileTransfer. onResume and onDestroy set and release
 * CoreControler.currentContact and fastMode.
 */
package cn.syvilor.messenger.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.commands.WebCommand;
import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.media.VoiceRecorder;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ChatMessage;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.FileTransfer;
import cn.syvilor.messenger.protocol.MccpParser;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.view.ResizeLayout;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

/**
 * The chat screen of one contact (extra "CURR_CONTACTCID", the contact's email, which keys the chat
 * in contactMap). It shows the chat's messages through ConversationMessageAdapter, sends typed text
 * as request 13, files, photos and voice clips as request 18 (type 22 a clip), and follows the
 * transfer state the parser routes here under className.
 */
public class ConversationActivity extends BaseActivity implements DialogInterface.OnDismissListener,
        View.OnClickListener {

    /**
     * Returned by getActivityName; results posted under this name reach onRestoreState.
     */
    public static String className = "cn.syvilor.messenger.activity.ConversationActivity";

    /**
     * Index, in its chat's members, of the bubble of the file transfer under way.
     */
    public static int memberIndex = -1;

    /**
     * File id of the download under way, set by "C_F_PRO2"; null while sending.
     */
    static String downloadFileId;

    /**
     * Polls the progress bar once a second while a transfer bubble shows one.
     */
    private static Timer progressTimer;

    /**
     * Request code of ConversationCameraActivity; 61 is the local file picker.
     */
    private static final int REQUEST_PHOTO = 62;

    /**
     * Emoticon names, the code each inserts into the text and its picture, index by index; the
     * same table draws the codes back as pictures.
     */
    public static final String[] emojiKeys = {"smile", "laugh", "wink", "surprised", "tongue", "cool",
            "angry", "confused", "embarrassed", "sad", "crying", "disappointed"};
    /**
     * The three tables must keep the same length and order, with index i of emojiCodes and
     * emojiIcons belonging to emojiKeys[i], because the static block and showEmojiDialog iterate
     * up to emojiKeys.length.
     */
    public static final String[] emojiCodes = {":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":S", ":$",
            ":(", ":'(", ":|"};
    public static final int[] emojiIcons = {R.drawable.emo_smile, R.drawable.emo_laugh, R.drawable.emo_wink,
            R.drawable.emo_surprised, R.drawable.emo_tongue, R.drawable.emo_cool, R.drawable.emo_angry,
            R.drawable.emo_confused, R.drawable.emo_embarrassed, R.drawable.emo_sad,
            R.drawable.emo_crying, R.drawable.emo_disappointed};
    /**
     * Maps each emoticon name to its code; filled once when the class loads and not changed here
     * afterwards.
     */
    static final Map emojiMap = new HashMap();

    static {
        for (int i = 0; i < emojiKeys.length; i++) {
            emojiMap.put(emojiKeys[i], emojiCodes[i]);
        }
    }

    /**
     * The chat's ContactGroup, also stored in contactMap under the contact's email; onDestroy
     * compares it by identity with currentContact.
     */
    ContactGroup chat;
    /**
     * The known contact, or a bare Buddy holding only the email when ChatController finds none.
     */
    Buddy peer;
    Bitmap peerBitmap;
    /**
     * What the bubbles are built from: openChat first shares the live member list, and
     * refreshMessages replaces it with a copy.
     */
    List messages = new ArrayList();
    boolean pageFlag = false;
    /**
     * Index of the first message shown when the chat opens; pageFlag is true when older messages
     * are held back.
     */
    int pageOffset = 0;
    Map messageIndexMap = new HashMap();
    ConversationMessageAdapter messageAdapter;
    /**
     * Hides BaseActivity.handler: list refresh (10) and transfer progress (1, 2) for this screen.
     */
    Handler handler = new ConversationHandler(this);
    Handler toolbarHandler = new ToolbarHandler(this);
    /**
     * Set when the emoji dialog opens and cleared through clearToolbarHidden.
     */
    boolean toolbarHidden = false;
    /**
     * The bar and text of the transfer bubble built last; resetComposer drops both.
     */
    ProgressBar progressBar;
    TextView progressText;
    Button sendButton;
    Button attachButton;
    EditText inputEditText;
    Dialog emojiDialog;
    /**
     * Created on the first voice tap and kept for later recordings.
     */
    VoiceRecorder voiceRecorder;
    private ListView listView;
    private TextView titleView;

    /** Messages shown at most when a chat is opened; older ones stay in history. */
    private static final int PAGE_SIZE = 20;

    @Override
    public final String getActivityName() {
        return className;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation);
        ((ResizeLayout) findViewById(R.id.conversation_root)).setSizeListener(new ScrollListener(this));
        titleView = (TextView) findViewById(R.id.conversation_title);
        listView = (ListView) findViewById(R.id.conversation_list);
        listView.setOnTouchListener(new HideKeyboardTouchListener(this));
        inputEditText = (EditText) findViewById(R.id.conversation_input);
        inputEditText.setOnClickListener(new ShowKeyboardClickListener(this));
        sendButton = (Button) findViewById(R.id.conversation_send);
        sendButton.setOnClickListener(this);
        attachButton = (Button) findViewById(R.id.cons_file);
        attachButton.setOnClickListener(this);
        findViewById(R.id.cons_emoji).setOnClickListener(this);
        findViewById(R.id.cons_voice).setOnClickListener(this);
        findViewById(R.id.conversation_close).setOnClickListener(this);
        // The adapter is created before openChat and attached after it, so messages already belong
        // to this chat when the list first asks for rows.
        messageAdapter = new ConversationMessageAdapter(this);
        openChat(getIntent());
        listView.setAdapter(messageAdapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. openChat then swaps chat,
        // peer and paging, and the list is redrawn because onCreate does not run again.
        setIntent(intent);
        openChat(intent);
        refreshMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume so the current contact follows the visible chat screen.
        CoreControler.currentContact = chat;
        // while a chat shows, texts of an open session go out at once (request 13)
        CoreControler.fastMode = true;
        refreshMessages();
    }

    /**
     * A closed chat is no longer the current one, so its new messages are marked unread again.
     */
    @Override
    public void onDestroy() {
        // Cleared only while it still points at this chat, so the contact of a newer chat screen
        // is kept.
        if (CoreControler.currentContact == chat) {
            CoreControler.currentContact = null;
        }
        // fastMode is cleared whichever chat is current.
        CoreControler.fastMode = false;
        super.onDestroy();
    }

    /**
     * Finds the contact and its chat, creating the chat when the contact has none yet (offline
     * contacts get none from ChatController), and makes it the current one.
     */
    private void openChat(Intent intent) {
        String cid = intent.getStringExtra("CURR_CONTACTCID");
        peer = ChatController.lookupContact(cid);
        if (peer != null) {
            ChatController.ensureChatLoaded(peer, false);
        } else {
            peer = new Buddy();
            peer.setEmail(cid);
        }
        chat = (ContactGroup) CoreControler.contactMap.get(cid);
        if (chat == null) {
            chat = new ContactGroup();
            chat.setGroupName(cid);
            // Stored under the email so later lookups, such as the removal in
            // ContactDeleteConfirmListener, find this chat.
            CoreControler.contactMap.put(cid, chat);
        }
        chat.setHidden(false);
        CoreControler.currentContact = chat;
        messages = chat.getMembers();
        // Example: 35 members give offset 15 and pageFlag true; 12 members give offset 0 and
        // pageFlag false.
        pageOffset = Math.max(0, messages.size() - PAGE_SIZE);
        pageFlag = pageOffset > 0;
        // Without a display name the title falls back to the email.
        titleView.setText(peer.getDisplayName() != null ? peer.getDisplayName() : cid);
    }

    /**
     * The adapter shows a copy of the chat's members, renewed here on the UI thread with the
     * notification: the network and query threads add to the members themselves. A call from
     * another thread (the parser's, when the contact closes the chat) is handed to handler.
     */
    public void refreshMessages() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.sendEmptyMessage(11);
            return;
        }
        // A fresh copy on each refresh, so members added by other threads after this line do not
        // change the list the adapter is counting.
        messages = new ArrayList(chat.getMembers());
        // If the chat shrank below the offset, paging resets: offset 15 with only 10 members left
        // becomes 0.
        if (pageOffset >= messages.size()) {
            pageOffset = 0;
            pageFlag = false;
        }
        messageAdapter.notifyDataSetChanged();
        // Scrolls to the newest row after the notification.
        listView.setSelection(messageAdapter.getCount() - 1);
    }

    /**
     * Routed results: "C_F_REC" a transfer changed state, "C_F_PRO" upload progress, "C_F_PRO2"
     * and a file id a download began, a Buddy a contact's alias changed; every result (also empty,
     * "AP_TEXT" and "C_CON") redraws the messages.
     */
    @Override
    public void onRestoreState(Object state) {
        Vector items = (Vector) state;
        // An empty vector gives null, which matches no branch and only redraws.
        Object first = items.isEmpty() ? null : items.get(0);
        if ("C_F_REC".equals(first)) {
            updateTransferLevel();
        } else if ("C_F_PRO".equals(first)) {
            // An upload result clears downloadFileId, so progressPercent reads
            // MccpParser.transferredBytes instead of a FileTransfer.
            downloadFileId = null;
            updateProgress();
        } else if ("C_F_PRO2".equals(first)) {
            // Kept so later progress reads come from this file's FileTransfer.
            downloadFileId = (String) items.get(1);
        } else if (first instanceof Buddy && chat.getGroupName().equals(((Buddy) first).getEmail())) {
            // Only a Buddy whose email equals this chat's group name replaces peer and the title;
            // other contacts are ignored.
            peer = (Buddy) first;
            titleView.setText(peer.getDisplayName());
        }
        refreshMessages();
    }

    /**
     * Copies the state of the current transfer onto its bubble; a finished, refused or failed
     * transfer ends and frees the send and attach buttons.
     */
    private void updateTransferLevel() {
        ChatMessage transfer = CoreControler.currentFileTransfer;
        // Returns without touching the bubble when there is no transfer or its type is 40 or
        // below.
        if (transfer == null || transfer.getType() <= 40) {
            return;
        }
        // The bounds test skips -1 and indexes beyond the current snapshot.
        if (memberIndex >= 0 && memberIndex < messages.size()) {
            ((ChatLine) messages.get(memberIndex)).setLevel(transfer.getType());
        }
        // A type ending in 1 keeps the transfer open: 41 stays, while 42 or 43 ends it and frees
        // both buttons.
        if (transfer.getType() % 10 != 1) {
            finishTransfer();
            sendButton.setEnabled(true);
            attachButton.setEnabled(true);
        }
    }

    /**
     * Reports the percentage of the transfer under way to handler: the download's from its
     * FileTransfer, otherwise the upload's.
     */
    final void updateProgress() {
        // The percentage travels as arg1 of a what 1 message, so the bar is updated through
        // handler and not on the caller's thread.
        handler.sendMessage(handler.obtainMessage(1, progressPercent(), 0));
    }

    private int progressPercent() {
        FileTransfer download = downloadFileId == null ? null
                : (FileTransfer) MccpParser.fileTransfers.get(downloadFileId);
        // Without a download, transferredBytes itself serves as the percentage. The next line caps
        // it: 130 is reported as 100, and values below 100 pass unchanged.
        int percent = (int) (download != null ? download.getPercent() : MccpParser.transferredBytes);
        return Math.min(percent, 100);
    }

    /**
     * Ends the current transfer: stops the progress polling and drops CoreControler's transfer.
     */
    static void finishTransfer() {
        clearPendingTransfer();
        CoreControler.currentFileTransfer = null;
    }

    /**
     * Clears the pending send state: the picker flag and the progress polling.
     */
    static void clearPendingTransfer() {
        CoreControler.transferPending = false;
        if (progressTimer != null) {
            // The timer is cancelled and nulled so that the next transfer bubble can start a new
            // one in fillTransferState.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /** A file is being picked to be sent. */
    static void markTransferPending() {
        CoreControler.transferPending = true;
    }

    static void clearToolbarHidden(ConversationActivity activity) {
        activity.toolbarHidden = false;
    }

    /** Before the chat is closed: the keyboard goes away. */
    static void hideKeyboard(ConversationActivity activity) {
        ((InputMethodManager) activity.getSystemService("input_method"))
                .hideSoftInputFromWindow(activity.inputEditText.getWindowToken(), 0);
    }

    static void closeChat(ConversationActivity activity) {
        activity.goBack();
    }

    /**
     * Opens the file with the viewer for its type.
     */
    static void openFile(ConversationActivity activity, File file) {
        // The extension is taken from the file URI string and lowercased before the lookup, so
        // PHOTO.JPG is looked up as jpg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            // When no activity accepts the intent, the RuntimeException thrown by startActivity,
            // such as ActivityNotFoundException, is caught and the file name is shown as a toast.
            Toast.makeText(activity, file.getName(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.conversation_send:
                sendText();
                break;
            case R.id.cons_file:
                new TitleDialogBuilder(this)
                        .setTitleWithIcon(getString(R.string.open_file), R.drawable.pop_icon_choose)
                        .setItems(new String[]{getString(R.string.open_file), getString(R.string.photo)},
                                new FileSourceDialogListener(this)).show();
                break;
            case R.id.cons_emoji:
                showEmojiDialog();
                break;
            case R.id.cons_voice:
                if (voiceRecorder == null) {
                    voiceRecorder = new VoiceRecorder(this);
                }
                voiceRecorder.showDialog();
                break;
            case R.id.conversation_close:
                // On confirm, DeleteConfirmListener gets this chat to close.
                new TitleDialogBuilder(this)
                        .setTitleWithIcon(getString(R.string.close_session), R.drawable.pop_icon_about)
                        .setMessage(R.string.are_you_sure_close)
                        .setPositiveButton(R.string.dialog_str_ensure, new DeleteConfirmListener(this, chat))
                        .setNegativeButton(R.string.cancel, null).create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the chat commands in the text; what is left goes to the contact as request 13.
     */
    private void sendText() {
        String text = inputEditText.getText().toString();
        // Whitespace-only input is ignored and the field keeps its text.
        if (text.trim().length() == 0) {
            return;
        }
        // WebCommand's session fields are set before processText, so commands in the text see this
        // chat; a chat without a group id uses "0".
        WebCommand.sessionId = chat.getGroupId() == null ? "0" : chat.getGroupId();
        WebCommand.sessionKey = chat.getGroupName();
        text = CoreControler.instance.processText(text);
        // The field is cleared even when the commands consumed the whole text and nothing is sent.
        inputEditText.setText("");
        if (text.trim().length() > 0) {
            // Request 13 carries the chat's group name and the remaining text.
            CoreControler.instance.onObjectReceived(13, new Object[]{chat.getGroupName(), text});
        }
        refreshMessages();
    }

    private void showEmojiDialog() {
        List cells = new ArrayList();
        for (int i = 0; i < emojiKeys.length; i++) {
            Map cell = new HashMap();
            cell.put("icon", Integer.valueOf(emojiIcons[i]));
            cell.put("code", emojiCodes[i]);
            cells.add(cell);
        }
        GridView grid = new GridView(this);
        // With four columns, the twelve emoticons fill three rows.
        grid.setNumColumns(4);
        // The "icon" and "code" keys of each cell bind to the icon and text1 views of the
        // platform's activity_list_item row.
        grid.setAdapter(new SimpleAdapter(this, cells, android.R.layout.activity_list_item,
                new String[]{"icon", "code"}, new int[]{android.R.id.icon, android.R.id.text1}));
        grid.setOnItemClickListener(new EmojiItemClickListener(this));
        // the dialog hides the keyboard; the toolbar stays when the keyboard comes back
        toolbarHidden = true;
        emojiDialog = new TitleDialogBuilder(this).setView(grid).create();
        emojiDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker result 1 carries "path" and "size". Images, told apart by extension, go as type 2
        // and anything else as 6: "Scan.PNG" lowercases to "scan.png" and is sent as 2.
        if (requestCode == 61 && resultCode == 1) {
            String path = data.getStringExtra("path");
            String name = path.toLowerCase();
            boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".bmp");
            sendFile(path, data.getLongExtra("size", 0L), (byte) (image ? 2 : 6));
        } else if (requestCode == REQUEST_PHOTO && resultCode == 2) {
            // A camera result (code 2) is always sent as an image.
            sendFile(data.getStringExtra("path"), data.getLongExtra("size", 0L), (byte) 2);
        } else {
            // Any other result, including a cancel, clears the pending flag and stops the polling.
            clearPendingTransfer();
        }
    }

    /** The camera is the second file source. */
    final void takePhoto() {
        startActivityForResult(new Intent(this, ConversationCameraActivity.class), REQUEST_PHOTO);
    }

    /**
     * Adds the own bubble of the file (level 4 for a picture, 6 otherwise) and offers the file to
     * the contact as request 18; without a session yet, CoreControler queues it and asks for one.
     */
    private void sendFile(String path, long size, byte type) {
        // Type 2 gives level 4; any other type gives level 6.
        ChatLine message = new ChatLine(path, type == 2 ? 4 : 6);
        chat.addMember(message);
        // memberIndex points at this bubble so updateTransferLevel can copy the transfer state
        // onto it.
        memberIndex = chat.getMembers().indexOf(message);
        // Argument order: group name, group id or "", path, size, type.
        CoreControler.instance.onObjectReceived(18, new Object[]{chat.getGroupName(),
                chat.getGroupId() == null ? "" : chat.getGroupId(), path, Long.valueOf(size),
                Byte.valueOf(type)});
        refreshMessages();
    }

    /**
     * The voice dialog closed: a kept recording goes to the contact as request 18 of type 22, so
     * that, like a file, it waits for the session when the chat has none yet.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        File file = VoiceRecorder.recordFile;
        // A missing or deleted recording sends nothing.
        if (file != null && file.exists()) {
            chat.addMember(new ChatLine(file.getAbsolutePath(), 22));
            CoreControler.instance.onObjectReceived(18, new Object[]{chat.getGroupName(),
                    chat.getGroupId() == null ? "" : chat.getGroupId(), file.getAbsolutePath(),
                    Long.valueOf(file.length()), Byte.valueOf((byte) 22)});
            refreshMessages();
        }
    }

    /** Re-opens the composer after a transfer was given up. */
    final void resetComposer() {
        clearPendingTransfer();
        // The next transfer bubble creates its own bar and text.
        progressBar = null;
        progressText = null;
        inputEditText.requestFocus();
    }

    private TextView addText(LinearLayout bubble, CharSequence text) {
        TextView view = new TextView(this);
        view.setText(text);
        // In night mode the text is white; otherwise the view keeps its default colour.
        if (CoreControler.nightMode) {
            view.setTextColor(Color.WHITE);
        }
        bubble.addView(view);
        return view;
    }

    private Button addButton(LinearLayout bubble, int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        bubble.addView(button);
        return button;
    }

    private String messageText(int i) {
        String text = ((ChatLine) messages.get(i)).getText();
        // A null text becomes "", so callers never see null.
        return text == null ? "" : text;
    }

    /** The text can be selected and copied, not edited. */
    private void fillText(LinearLayout bubble, int i) {
        EditText view = new EditText(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        // the filter also applies to setText, so it comes after the text
        view.setText(StringUtils.parseEmoji(this, messageText(i)));
        view.setFilters(new InputFilter[]{new InputRejectFilter(this)});
        if (CoreControler.nightMode) {
            view.setTextColor(Color.WHITE);
        }
        bubble.addView(view);
    }

    final void fillSelfTextMessage(LinearLayout bubble, int i) {
        // Own text bubbles and the contact's are drawn the same way.
        fillText(bubble, i);
    }

    final void fillTextMessage(LinearLayout bubble, int i) {
        fillText(bubble, i);
    }

    final void fillFileMessage(LinearLayout bubble, int i, int side) {
        fillStatusIcon(bubble, i, side);
    }

    final void fillSelfFileMessage(LinearLayout bubble, int i) {
        // Own file bubbles always use side 0, the picture icon.
        fillStatusIcon(bubble, i, 0);
    }

    /**
     * Icon and name of the file: sides 0 and 1 a picture, 2 and 3 any other file.
     */
    final void fillStatusIcon(LinearLayout bubble, int i, int side) {
        ImageView icon = new ImageView(this);
        icon.setImageResource(side < 2 ? R.drawable.image : R.drawable.text);
        bubble.addView(icon);
        String text = messageText(i);
        // Shows the part after the last slash: "/sdcard/a/b.jpg" shows "b.jpg". A text without a
        // slash shows whole, since lastIndexOf gives -1 and -1 + 1 is 0.
        addText(bubble, text.substring(text.lastIndexOf('/') + 1));
    }

    /**
     * A voice clip: play it, save it elsewhere or delete it.
     */
    final void fillVoiceMessage(LinearLayout bubble, int i) {
        String path = messageText(i);
        // Relative paths resolve under directory 2: "v1.amr" becomes that directory's absolute
        // path plus "/v1.amr".
        if (!path.startsWith("/")) {
            path = CoreControler.instance.getDirectory(2).getAbsolutePath() + "/" + path;
        }
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.amr);
        icon.setOnClickListener(new ConversationVoicePlayListener(this, path));
        bubble.addView(icon);
        addButton(bubble, R.string.label_save, new ConversationVoiceSaveListener(this, path));
        addButton(bubble, R.string.label_delete, new ResendClickListener(this, path, i));
    }

    /**
     * A fixed notice: 0 cancelled, 1 voice sent, 2 voice not sent, 3 deleted.
     */
    final void fillEmoticonMessage(LinearLayout bubble, int index) {
        // index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        int[] notices = {R.string.have_cancel, R.string.send_voice_success, R.string.send_voice_fail,
                R.string.conv_deleted};
        addText(bubble, getString(notices[index]));
    }

    /**
     * A transfer not finished yet. Kind 0: own offer waiting for the contact (cancel). Kind 1: the
     * contact's offer (accept, decline). Kinds 2 and 3: own upload or the download under way, with
     * progress (cancel). Send and attach wait until it ends.
     */
    final void fillTransferState(LinearLayout bubble, int i, int kind) {
        // The buttons stay disabled until updateTransferLevel sees the transfer end. Each redraw
        // of a pending bubble disables them again and points memberIndex at that bubble.
        sendButton.setEnabled(false);
        attachButton.setEnabled(false);
        memberIndex = i;
        if (kind == 0) {
            addButton(bubble, R.string.cancel, new ConversationOfferCancelListener(this, i));
        } else if (kind == 1) {
            LinearLayout buttons = new LinearLayout(this);
            addButton(buttons, R.string.text_trans_accept, new ToggleSendClickListener(this, i));
            addButton(buttons, R.string.dialog_str_refuse, new ConversationTransferStopListener(this, 1, i));
            bubble.addView(buttons);
        } else {
            // The horizontal style draws the bar so that setMax and setProgress show as a filled
            // fraction.
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            // the row is rebuilt on every refresh, so its bar starts from the transfer's percentage
            progressBar.setProgress(progressPercent());
            bubble.addView(progressBar);
            progressText = addText(bubble, progressBar.getProgress() + "%");
            // The stop code is 0 for the own upload and 3 for a download.
            addButton(bubble, R.string.cancel, new ConversationTransferStopListener(this, kind == 2 ? 0 : 3, i));
            // Only one timer exists across all bubbles: it polls every second after a one second
            // delay, and later pending bubbles reuse it until clearPendingTransfer nulls it.
            if (progressTimer == null) {
                progressTimer = new Timer();
                progressTimer.schedule(new ConversationProgressTask(this, (byte) 0), 1000L, 1000L);
            }
        }
    }

    /**
     * A finished transfer: the file can be opened.
     */
    final void fillActionMessage(LinearLayout bubble, int i, boolean own) {
        // Every finished transfer gets only the open button, whichever side it is on.
        addButton(bubble, R.string.conv_open, new OpenFileClickListener(this, i));
    }

    /**
     * The end of a transfer that did not complete: 0 cancelled, 1 failed, 2 timed out, 3 the
     * contact declined the own offer.
     */
    final void addActionButtons(LinearLayout bubble, int state) {
        int[] notices = {R.string.have_cancel, R.string.conv_failed, R.string.timeout, R.string.conv_declined};
        // state must be 0 to 3, as it indexes the four notices.
        addText(bubble, getString(notices[state]));
    }
}
