/*
 * Central application object of a messaging client. It keeps session, contact and connection state
 * in static fields that activities and network code read and write directly. Numbered requests
 * arrive in onObjectReceived and become NetManager calls, and storage codes arrive in
 * onEventReceived and go to ChatDatabase and AppPreferences. Screen results go through
 * onResultReceived onto mainHandler, so the EventHandler runs them on that handler's looper.
 * Before each connect or login, updateNetworkType picks an HTTP or TCP transport, and exitApp and
 * resetState tear the session down. A helper HandlerThread receives delayed messages 1 and 4, and
 * a long tail of alias methods forwards to these same entry points.
 */
package cn.syvilor.messenger.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.BaseActivity;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.activity.ErrorActivity;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.commands.DebugCommand;
import cn.syvilor.messenger.commands.EmoticonCommand;
import cn.syvilor.messenger.commands.ProfileTagCommand;
import cn.syvilor.messenger.commands.TextMarkerParser;
import cn.syvilor.messenger.commands.WebCommand;
import cn.syvilor.messenger.constants.AppConfig;
import cn.syvilor.messenger.core.ApplicationManager;
import cn.syvilor.messenger.listener.NetworkMonitor;
import cn.syvilor.messenger.listener.ResponseListener;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.Bookmark;
import cn.syvilor.messenger.model.AvatarInfo;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ChatMessage;
import cn.syvilor.messenger.model.ClientInfo;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.model.ItemInfo;
import cn.syvilor.messenger.model.ValueList;
import cn.syvilor.messenger.protocol.NetManager;
import cn.syvilor.messenger.protocol.NetworkManager;
import cn.syvilor.messenger.protocol.Request;
import cn.syvilor.messenger.protocol.http.HttpNetManager;
import cn.syvilor.messenger.net.TCPNetManager;
import cn.syvilor.messenger.service.AppPreferences;
import cn.syvilor.messenger.service.ChatDatabase;
import cn.syvilor.messenger.service.ConnecvityNotifyReceived;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.weibo2.WeiboClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves the whole process: the constructor stores it in instance, and static helpers
 * reach non-static members through it. As a ResponseListener it receives screen results in
 * onResultReceived, requests in onObjectReceived and storage events in onEventReceived.
 */
public class CoreControler extends ApplicationManager implements ResponseListener {

    /**
     * The state below is static, so it survives activity changes and other classes read it
     * directly. resetState returns most session flags, maps and queues to their idle values when a
     * session ends.
     */
    public static long startTime;
    public static int errorCount;
    public static boolean hasSession;
    public static boolean loginSent;
    public static ArrayList contactBuffer;
    public static int pendingCount;
    public static int queueSize;
    public static boolean resetPending;
    public static boolean listReset;
    public static int viewState;
    public static int retryCount;
    public static boolean contactsLoaded;
    /**
     * Storage event 9 and resetState both recycle it and set it to null, so any holder must check
     * for null before drawing it.
     */
    public static Bitmap avatarBitmap;
    public static boolean sessionExiting;
    public static String pendingUser;
    /**
     * The chat group open on screen. isCurrentChat compares its group id, and processText posts
     * web and debug results to it. resetState clears it.
     */
    public static ContactGroup currentContact;
    public static int chatCount;
    /**
     * Kept as Object. resetState casts it to MainActivity and sends message 1 to that activity's
     * handler.
     */
    public static Object mainActivity;
    /**
     * firstReceivedAvatar and firstSentAvatar read the head of these queues without removing it.
     */
    public static Vector receiveQueue;
    public static Vector sentAvatars;
    public static MediaPlayer soundPlayer;
    public static MediaPlayer alertPlayer;
    /**
     * The file offer in progress. Request 18 sets it for a direct transfer, answers 31 and 32
     * require it, and resetState clears it.
     */
    public static ChatMessage currentFileTransfer;
    public static boolean pendingAuth;
    /**
     * With fastMode, request 13 sends a text at once when the chat already has a group id, and an
     * HTTP heartbeat runs every 3333 ms.
     */
    public static boolean fastMode;
    /**
     * resetState clears both of these and then sets them to null, so users must allow for null.
     */
    public static CopyOnWriteArrayList pendingRequests;
    public static Hashtable pendingTable;
    public static boolean sending;
    /**
     * True between pauseSync and resumeSync. pauseSync does nothing while it is set.
     */
    public static boolean paused;
    public static boolean contactsDirty;
    /**
     * Set in the constructor. Static members such as disconnect, clearPending and
     * getNetworkMonitor go through it and would fail before construction.
     */
    public static CoreControler instance;
    public static ChatController chatController;
    /**
     * scheduleHeartbeat sets it; stopHeartbeat and resetState clear it.
     */
    public static boolean heartbeatActive;
    public static NetworkMonitor networkMonitor;
    public static ChatDatabase chatDatabase;
    public static AppPreferences appPreferences;
    public static Bookmark pendingBookmark;
    public static ClientInfo clientInfo;
    /**
     * The signed-in user. pauseSync, resumeSync and storage events 2, 6 and 7 skip their account
     * work when it is null.
     */
    public static UserAccount account;
    /**
     * Requests 1 and 39 pass it as detectType to updateNetworkType. getNetworkTypeName and
     * updateNetworkType set it to true when asked to detect.
     */
    public static boolean useHttp;
    public static boolean loaded;
    public static boolean verified;
    public static boolean started;
    public static boolean loginDone;
    public static boolean listDirty;
    public static boolean slowNetwork;
    public static boolean guarded;
    /**
     * exitApp sets it back to 0.
     */
    public static long lastHeartbeat;
    /**
     * Created in the constructor. resetState empties it but does not replace it.
     */
    public static Vector pendingEvents;
    public static String currentAccount;
    public static boolean syncedWithServer;
    public static boolean connecting;
    /**
     * Set before a logout request 16 goes out. exitApp keeps sleeping while it stays true, for at
     * most 20 s, and resetState clears it.
     */
    public static boolean exitPending;
    public static boolean pendingRestart;
    public static boolean showAbout = false;
    public static int defaultValue = -11111111;
    public static boolean isRunning = false;
    public static boolean isToAddFriend = false;
    public static boolean reconnecting = false;
    public static boolean keyLoaded = false;
    static int selectedIndex = -1;
    public static boolean cellReady = false;
    public static boolean sessionReady = false;
    public static boolean statusSent = false;
    public static boolean profilePending = false;
    public static boolean syncPending = false;
    public static boolean loginDelayed = false;
    public static int maxRetry = 10;
    /**
     * Taken once, when the class is loaded.
     */
    public static long bootTime = System.currentTimeMillis();
    public static float progress = 0.0F;
    public static ArrayList pendingList = new ArrayList();
    public static Vector sendQueue = null;
    public static boolean waitingAuth = false;
    public static boolean setOffline = false;
    public static int startIndex = 0;
    public static int stepSize = 1;
    public static int lastIndex = -1;
    /**
     * Null until the constructor builds the EventHandler. Only stopHeartbeat checks it for null
     * before use.
     */
    public static Handler mainHandler = null;
    /**
     * Roster groups of the account, keyed by registry name. Storage event 2 replaces the whole map
     * with the loaded groups and event 6 adds a default group. pauseSync, resumeSync and
     * refreshGroups walk every member in it.
     */
    public static Hashtable groupMap = new Hashtable();
    /**
     * A flat copy of contactMap's values in insertion order, rebuilt by rebuildContactList.
     * pauseSync walks the chat rows in contactMap itself.
     */
    public static ArrayList contactList = new ArrayList();
    public static LinkedHashMap contactMap = new LinkedHashMap();
    public static String lastAccount = null;
    public static String statusMessage = "";
    /**
     * Declared volatile, so a write on one thread is seen by readers on other threads without
     * locking.
     */
    public static volatile boolean heartbeatWaiting = false;
    public static boolean loggedIn = false;
    public static boolean avatarsReceived = false;
    public static boolean profileLoaded = false;
    public static String pendingAccount = "";
    public static boolean offlineSynced = false;
    public static boolean transferPending = false;
    public static int maxCount = 3;
    /**
     * Texts waiting for a chat session, keyed by contact id and filled by request 13.
     */
    public static HashMap pendingMessages = new HashMap();
    /**
     * Files waiting for a chat session, keyed by contact id and filled by request 18 as flat
     * four-entry groups.
     */
    public static HashMap pendingFiles = new HashMap();
    public static boolean profileRequested = false;
    public static boolean allowed = true;
    public static int mode = 1;
    public static boolean dirtyFlag = false;
    // Preferences from "msn_debug", read at start-up and changed by debug commands.
    public static boolean hasAcceptTOU = false;
    public static boolean isDebug = false;
    public static boolean isShowDebugInChat = false;
    public static boolean isLog = false;
    public static boolean isShowLogin = false;
    public static boolean isHandInputDp = false;
    public static boolean isDirectUseIpForDP = false;
    public static boolean isProductDpFirst = false;
    public static boolean nightMode = false;
    // Config "sinaweiboenable": the Weibo assistant row "30000" is kept among the chats.
    public static boolean sinaWeiboEnabled = false;
    public static boolean isInBackground = false;
    public static boolean networkStarted = false;
    public static boolean openConversationPending = false;
    public static String pendingContactCid;
    public static boolean autoSignIn = false;
    public static int signInState;
    public static boolean appRestored = false;
    public static boolean appStarting = false;
    public static boolean launchedMain = false;
    public static boolean showWebTab = false;
    public static boolean serviceRunning = false;
    public static boolean notificationEnabled = false;
    public static boolean wifiConnected = false;
    public static String screenResolution;
    public static float density;
    // Login and connection progress; 7 means timed out or offline.
    public static int loginStage;
    public static int connectionMode;
    public static int loginStatus;
    public static int disconnectReason;
    public static boolean connected = false;
    public static boolean parserStarted = false;
    public static boolean presenceSent = false;
    public static boolean presenceRequested = false;
    public static boolean loginPending = false;
    public static boolean loginInProgress = false;
    public static boolean loginCancelled = false;
    public static boolean loginDialogCancelled = false;
    public static boolean loginSucceeded = false;
    public static boolean loginFailed = false;
    public static boolean kickedOut = false;
    public static boolean passwordCorrect = false;
    public static boolean registerCancelled = false;
    public static boolean loggingOut = false;
    public static boolean authenticating = false;
    public static boolean authenticated = false;
    public static boolean responsePending = false;
    public static boolean gatewayRequested = false;
    public static boolean specialCodeSelected = false;
    public static boolean connectFailureNotified = false;
    public static boolean networkDisconnected = false;
    public static boolean connectionClosed = false;
    public static boolean awaitingReply = false;
    public static boolean awaitingData = false;
    public static boolean proxyEnabled = false;
    public static boolean httpEnabled = false;
    public static boolean useTcp = false;
    public static boolean useCustomServer = false;
    public static boolean fixedDpAddress = false;
    public static boolean dpAddressReceived = false;
    public static int serverIndex;
    public static String sessionId;
    /** State of the chat-session request; NetManager sets "2" once an RSI has gone out. */
    public final StatusManager statusManager = new StatusManager();
    public static String httpUrl;
    public static long loginTime;
    public static long lastErrorTime;
    public static long requestStartTime;
    // Traffic counter shown in the contact list menu.
    public static long trafficBytes;
    public static boolean showSendProgress = false;
    public static boolean showQueueNotice = false;
    public static boolean uploadCancelled = false;
    public static boolean uploadingIcon = false;
    public static boolean contactSyncStarted = false;
    public static boolean pullingContactList = false;
    public static boolean contactListReset = false;
    public static boolean rcrInProgress = false;
    public static boolean rcrReceived = false;
    public static boolean downloadingRcr = false;
    public static boolean forceUpdate = false;
    public static boolean needsProfileRefresh = false;
    public static boolean clearPassword = false;
    public static boolean adShown = false;
    public static boolean groupViewFlag = false;
    public static int conversionStep;
    // Every featureCheckInterval-th contacts-tab visit or sign-in asks for request 36.
    public static int contactTabCount;
    public static int featureCheckInterval = 10;
    public static int addRosterState;
    public static int fixedGroupCount;
    public static int notificationId = -1;
    // Contact list order: 1 only online, 2 search, 3 by status; lastSortType restores it.
    public static int sortType;
    public static int lastSortType;
    public static ArrayList statusRegistries;
    public static ArrayList expandedGroups = new ArrayList();
    // Syncs in progress, shown by the contact list: "1" the contact list, "0" the profile.
    public static Vector pendingSyncTags;
    public static ArrayList tempFilePaths;

    /**
     * getNotificationManager fetches it from the platform on first use. When it exists, resetState
     * cancels all its notifications.
     */
    public NotificationManager notificationManager;
    public WeiboClient weiboClient;
    public String configName;
    public String userName;
    /**
     * Maps configName to its parsed key-value map. getConfigValue builds each map lazily.
     */
    public HashMap configCache;
    public int counter;
    public String tempName;
    public NetworkManager networkManager;
    public StringList pendingUpgrade;
    public String currentContactId;
    public TimerTask connectionTask;
    public Vector removedContactIds;
    public String serverAddress;
    public int conversionType;
    public String downloadUrl;
    public String statusText;
    public String pendingNickname;
    public boolean configLoaded;
    public Request loginRequest;
    public AdInfo adInfo;
    public int savedState;
    /**
     * The last uncaught throwable, kept for the crash log and for the fallback handler.
     */
    Throwable crashCause;
    public boolean markerActive;
    /**
     * The handler in place before installCrashHandler ran. It is used only if crash handling
     * itself throws.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    String logFileName;
    public boolean syncing;
    private Vibrator vibrator = null;
    public Notification notification = null;
    public Vector avList = null;
    public String sessionTag = "";
    public StringList statusList = null;
    public ValueList valueList = new ValueList();
    /**
     * Version and device fields gathered by collectDeviceInfo. They are written at the top of each
     * crash log.
     */
    private Map errorInfo = new HashMap();
    /**
     * Gives the time part of crash log names: six dash-separated fields from year down to second.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    PendingIntent pendingIntent = null;
    /**
     * initCore registers it for connectivity changes; exitApp and handleUncaught unregister it.
     */
    public ConnecvityNotifyReceived connectivityReceiver = new ConnecvityNotifyReceived();
    /**
     * Built with this controller, and registered by initCore for Wi-Fi network state changes.
     */
    public BroadcastReceiver networkReceiver = new NetworkReceiver(this);
    /**
     * Null whenever this class holds no wake lock. acquireWakeLock creates one only from null.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * Paths below the external storage root, used by getStorageDir for values 0 and 2.
     */
    String cacheDir = "/Android/data/cn.syvilor.messenger/cache/";
    String receivedDir = "/Android/data/cn.syvilor.messenger/Received_files/";
    /**
     * The constructor builds both tables, pairing StringUtils.keys by index with the display and
     * status value arrays.
     */
    public Hashtable displayNames;
    public Hashtable statusNames;
    /**
     * RCN rows waiting for the delayed helper message 1. putRcnInBuffer adds to it and resetState
     * clears it.
     */
    CopyOnWriteArrayList rcnBuffer;
    public NetManager netManager;
    /**
     * A background looper thread for delayed work. exitApp and the crash path quit its looper.
     */
    private HandlerThread helperThread;
    private Looper helperLooper;
    Handler helperHandler;

    /**
     * Stores itself in instance first, because ChatController and NetManager.getInstance are
     * handed this object. The two name tables are filled and listDirty starts true. The helper
     * thread is then started before its looper is read, and mainHandler is created last.
     */
    public CoreControler() {
        DebugLog.logVerbose("CoreControler start()");
        started = false;
        instance = this;
        chatController = new ChatController(this);
        pendingEvents = new Vector();
        heartbeatActive = false;
        this.displayNames = new Hashtable();
        // Key i maps to display value i. displayValues and statusValues need at least as many
        // entries as keys, or this loop throws.
        for (int i = 0; i < StringUtils.keys.length; i++) {
            this.displayNames.put(StringUtils.keys[i], StringUtils.displayValues[i]);
        }
        this.statusNames = new Hashtable();
        for (int i = 0; i < StringUtils.keys.length; i++) {
            instance.statusNames.put(StringUtils.keys[i], StringUtils.statusValues[i]);
        }
        if (rcnBuffer == null)
            rcnBuffer = new CopyOnWriteArrayList();

        listDirty = true;
        netManager = NetManager.getInstance(instance);
        // getLooper blocks until the thread's looper exists, so start must come before it.
        helperThread = new HandlerThread("MSN_helpthread", 5);
        helperThread.start();
        helperLooper = helperThread.getLooper();
        helperHandler = new MessageHandler(this, helperLooper);
        mainHandler = new EventHandler(this);
    }

    /**
     * Prefers the 201c.cfg file in the app's private files. It falls back to the bundled default
     * config resource when that file cannot be opened. The caller owns the returned stream;
     * loadProperties closes it.
     */
    private InputStream openConfigStream() {
        InputStream is = null;
        try {
            is = openFileInput("201c.cfg");
        } catch (FileNotFoundException e) {
            is = getResources().openRawResource(R.raw.defaultconfig);
        }
        return is;
    }

    /**
     * Builds the log text from the errorInfo key=value lines, followed by the stack trace of ex
     * and of each cause. It then writes the text to a log folder on external storage. Returns the
     * name prefix used for the file, or null when writing failed. When storage is not mounted,
     * nothing is written but the prefix is still returned.
     */
    private String writeCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = errorInfo.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // Each cause in the chain gets its own trace, appended after the main one.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);

        String fileName = null;
        try {
            long timestamp = System.currentTimeMillis();
            // The prefix is "log", then the formatted time, then "-" and the epoch milliseconds.
            // createTempFile adds its own unique digits after the prefix, and the empty suffix
            // gives the file no extension.
            fileName = "log" + dateFormat.format(new Date()) + "-" + timestamp;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File externalStorage = Environment.getExternalStorageDirectory();
                File dir = new File(externalStorage.getAbsolutePath() + "/msnlog");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File logFile = File.createTempFile(fileName, "", dir);
                FileOutputStream fos = new FileOutputStream(logFile);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        } catch (Exception e) {
            // Any failure while creating the folder or the file, or while writing, yields null.
            fileName = null;
        }
        return fileName;
    }

    /**
     * A true argument also sets useHttp to true before returning "HTTP". Otherwise connection
     * types 1 and 3 give "HTTP", and every other value gives "TCP", unknown ones included. For
     * example, type 4 gives "TCP".
     */
    public static String getNetworkTypeName(boolean detectType) {
        String netType;
        if (detectType) {
            useHttp = detectType;
            netType = "HTTP";
        } else {
            switch (NetworkManager.getConnectionType()) {
                case 0:
                case 2:
                case 4:
                case 5:
                    netType = "TCP";
                    break;
                case 1:
                case 3:
                    netType = "HTTP";
                    break;
                default:
                    netType = "TCP";
                    break;
            }
        }
        return netType;
    }

    /**
     * Adds the package version name and code to errorInfo, with a null name stored as "null". It
     * then adds every declared field of Build, read by reflection. A field that cannot be read, or
     * whose value is null, throws inside the loop and is skipped. An unknown package leaves only
     * the Build fields.
     */
    private void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                errorInfo.put("versionName", versionName);
                errorInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // getDeclaredFields includes non-public fields, hence setAccessible. get(null) reads
        // static fields.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                errorInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
    }

    // Reads "key=value" lines into the given map.
    private static void loadProperties(InputStream propertiesInputStream, HashMap properties) {

        // The stream is decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(propertiesInputStream));

        try {
            String cursor;
            while ((cursor = reader.readLine()) != null) {
                try {
                    // Only the first '=' splits the line, and both sides are trimmed: "a = b=c"
                    // gives key "a" and value "b=c". A line without '=', or one starting with it,
                    // is skipped. A repeated key keeps its last value.
                    int pos = cursor.indexOf('=');
                    if (pos > 0) {
                        String key = cursor.substring(0, pos).trim();
                        String nameValuePair = cursor.substring(pos + 1).trim();

                        properties.put(key, nameValuePair);
                    }
                } catch (Exception e) {
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader, and with it the passed stream, is closed whether or not reading failed.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the throwable, gathers device info and writes the crash log. If the network is up
     * and a user is signed in, it sends logout request 16. It then stops network monitoring,
     * unregisters the connectivity receiver, opens ErrorActivity and quits the helper looper.
     * Failures in those steps are swallowed, and the finally block always releases the wake lock
     * and runs the base exitApp. Only if that finally block throws does the previous default
     * handler receive crashCause. A null throwable does nothing, and the result is true.
     */
    private boolean handleUncaught(Thread thread, Throwable ex) {
        if (ex != null) {
            crashCause = ex;
            Intent intent = new Intent(this, ErrorActivity.class);
            // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                try {
                    collectDeviceInfo(this);
                    writeCrashLog(crashCause);

                    if (networkMonitor != null) {
                        NetworkMonitor monitor = networkMonitor;
                        getApplicationContext();
                        if (monitor.isNetworkAvailable() && loggedIn) {
                            // exitPending marks the logout as in progress, as exitApp does before
                            // the same request.
                            exitPending = true;
                            instance.onObjectReceived(16, null);
                        }
                        networkMonitor.stopListening();
                    }

                    try {
                        unregisterReceiver(connectivityReceiver);
                    } catch (Exception re) {
                        re.printStackTrace();
                    }
                    // The error screen starts before the helper looper stops and the app exits.
                    startActivity(intent);
                    helperLooper.quit();
                } catch (Exception e) {
                } finally {
                    releaseWakeLock();
                    super.exitApp();
                }
            } catch (Exception e) {
                defaultHandler.uncaughtException(thread, crashCause);
            }
        }
        return true;
    }

    /**
     * Applies one decoded RCN row to the registry member whose account is in field 2. Field 3
     * holds the client type, 4 the state, 5 the display name, 6 the signature and 7 the avatar;
     * fields 0 and 1 are not read here. A short row updates only the fields it has, and empty
     * fields leave the member as is. The account in field 2 must be present in the registry.
     * Returns true only when the member goes from state 0 to a state above 0.
     */
    private boolean updateContactFromRcn(String[] rcnDecoded, ContactRegistry registry) {
        boolean statusChanged = false;
        String memberAccount = rcnDecoded[2];
        Buddy member = (Buddy) registry.contacts.get(memberAccount);
        try {
            // A non-numeric client type is ignored by the surrounding catch.
            if (!"".equals(rcnDecoded[3])) {
                member.setClientType(Integer.parseInt(rcnDecoded[3]));
            }
        } catch (Exception e) {
        }
        if (rcnDecoded.length >= 5) {
            String stateStr = rcnDecoded[4].trim();
            if (!"".equals(stateStr)) {
                int rcnState = 0;
                try {
                    // A non-numeric state leaves rcnState at 0, so the member is set offline.
                    rcnState = Integer.parseInt(stateStr);
                } catch (Exception e) {
                }
                int localState = member.getState();
                member.setState(rcnState);
                DebugLog.logVerbose("-----------------------RCN Update State To Be " + stateStr + "------------------------");
                // Example: local state 0 and field "2" give state 2 and a true result. Local state
                // 1 and field "3" change the state but return false.
                if (localState == 0 && rcnState > 0) {
                    statusChanged = true;
                }
            }
        }
        if (rcnDecoded.length >= 6) {
            if (!"".equals(rcnDecoded[5].trim())) {
                DebugLog.logVerbose("update contact displayname to:" + rcnDecoded[5].trim());
                // The emptiness test trims, but the stored name and signature keep their spaces.
                member.setDisplayName(rcnDecoded[5]);
            }
        }
        if (rcnDecoded.length >= 7) {
            if (!"".equals(rcnDecoded[6].trim())) {
                member.setSignature(rcnDecoded[6]);
            }
        }
        if (rcnDecoded.length >= 8) {
            String rcnAvatar = rcnDecoded[7];
            String localAvatar = member.getAvatar();
            // A new avatar is asked for only when it differs from the stored one, or none is
            // stored, and the member is online after the state update. Request 23 hands the
            // account, name and avatar to NetManager's command buffer.
            if (!"".equals(rcnAvatar) && (!StringUtils.isNotEmpty(localAvatar) || !rcnAvatar.equals(localAvatar))) {
                if (member.getState() != 0) {
                    ItemInfo itemInfo = new ItemInfo();
                    itemInfo.label = memberAccount;
                    itemInfo.detail = member.getName();
                    itemInfo.icon = rcnAvatar;
                    Object[] params = new Object[1];
                    params[0] = itemInfo;
                    onObjectReceived(23, params);
                }
            }
        }
        return statusChanged;

    }

    // Replaces the manager unless it is already an HTTP manager in the requested mode.
    private void switchNetworkManager(boolean detectType) {
        // Since && binds tighter than ||, the test reads: no manager, or not HTTP, or HTTP whose
        // enabled flag differs from detectType. Example: an HTTP manager with enabled true and
        // detectType false is shut down and replaced by new HttpNetManager(false), and data is
        // then marked disabled. With both true, the manager is kept and nothing changes.
        if (networkManager == null || !(networkManager instanceof HttpNetManager)
                || (!((HttpNetManager) networkManager).isEnabled() || !detectType)
                && (((HttpNetManager) networkManager).isEnabled() || detectType)) {
            if (networkManager != null) {
                networkManager.shutdown();
                networkManager = null;
            }
            networkManager = new HttpNetManager(detectType);
            NetworkMonitor.setDataEnabled(detectType);
        }
    }

    /**
     * True only when the top activity is the conversation screen and the open chat's group id
     * equals account. account must not be null.
     */
    public static boolean isCurrentChat(String account) {
        return ConversationActivity.className.equals(currentActivity().getActivityName())
                && currentContact != null && account.equals(currentContact.getGroupId());
    }

    /**
     * Value 0 gives the cache folder and 2 the received-files folder; either is created when
     * absent. Any other value returns the external storage root itself. The mkdirs result is not
     * checked, so the folder may still not exist afterwards.
     */
    public final File getStorageDir(int value) {
        File dir = Environment.getExternalStorageDirectory();
        switch (value) {
            case 0:
                dir = new File(dir.getAbsolutePath() + cacheDir);
                if (!dir.exists()) dir.mkdirs();
                break;
            case 2:
                dir = new File(dir.getAbsolutePath() + receivedDir);
                if (!dir.exists()) dir.mkdirs();
                break;
            default:
                break;
        }

        return dir;
    }

    /**
     * Order follows contactMap insertion, since it is a LinkedHashMap.
     */
    public static void rebuildContactList() {
        contactList.clear();
        contactList.addAll(contactMap.values());
    }

    /**
     * Returns the head of receiveQueue without removing it, or null when the queue is null or
     * empty.
     */
    public static AvatarInfo firstReceivedAvatar() {
        AvatarInfo info = null;
        if (receiveQueue != null && receiveQueue.size() != 0) {
            info = (AvatarInfo) receiveQueue.elementAt(0);
        }
        return info;
    }

    public static AvatarInfo firstSentAvatar() {
        AvatarInfo info = null;
        if (sentAvatars != null && sentAvatars.size() != 0) {
            info = (AvatarInfo) sentAvatars.elementAt(0);
        }
        return info;
    }

    /**
     * Plays only when a player exists and the account is neither muted nor in do-not-disturb.
     * account must be set whenever alertPlayer is.
     */
    public static void playAlert() {
        if (alertPlayer != null && !account.isMuted() && !account.isDoNotDisturb()) {
            alertPlayer.start();
        }
    }

    /**
     * Removes every queued message 3, the one scheduleHeartbeat sends, and marks both the
     * heartbeat and sending as idle.
     */
    public static void stopHeartbeat() {
        if (mainHandler != null) mainHandler.removeMessages(3);
        heartbeatActive = false;
        sending = false;
    }

    /**
     * Posts message 2 to mainHandler with no delay. The exit, quit and logout methods below all go
     * through here.
     */
    public static void sendHeartbeatMessage() {
        Message msg = new Message();
        msg.what = 2;
        mainHandler.sendMessage(msg);
    }

    /**
     * Only a fully mounted card counts here. Read-only storage returns false, although
     * checkStorageSpace accepts it.
     */
    public static boolean isSdCardMounted() {

        boolean result = false;
        String status = null;
        status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {

        }
        return result;
    }

    /**
     * Created from the application context on first call; instance must already exist.
     */
    public static NetworkMonitor getNetworkMonitor() {
        if (networkMonitor == null) {
            networkMonitor = new NetworkMonitor(instance.getApplicationContext());
        }
        return networkMonitor;
    }

    /**
     * Only a held lock is released. Afterwards the field is null, so acquireWakeLock can take a
     * new one.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            DebugLog.logVerbose("release wake lock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    public final NotificationManager getNotificationManager() {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Tries a reflective lookup on Environment first and calls the method it finds on this object.
     * If the lookup or the call throws, the exception is printed and the folder comes from
     * getStorageDir(value) instead.
     */
    public final File getStorageCacheDir(int value) {
        Method getPrivateCache;
        try {
            getPrivateCache = Environment.class.getMethod("getExternalCacheDir", void.class);
        } catch (SecurityException s) {
            s.printStackTrace();
            getPrivateCache = null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            getPrivateCache = null;
        }
        File file;
        if (getPrivateCache == null) {
            file = getStorageDir(value);
        } else {
            try {
                file = (File) getPrivateCache.invoke(this, void.class);
            } catch (IllegalArgumentException i) {
                file = getStorageDir(value);
                i.printStackTrace();
            } catch (IllegalAccessException il) {
                file = getStorageDir(value);
                il.printStackTrace();
            } catch (InvocationTargetException ie) {
                file = getStorageDir(value);
                ie.printStackTrace();
            }
        }
        return file;
    }

    // Runs the command marker found in the text and substitutes its result.
    public final String processText(String text) {
        TextMarkerParser parser;
        // Marker types 1 to 4 select the emoticon, profile tag, web and debug commands. Any other
        // type returns the text unchanged.
        switch (TextMarkerParser.detectMarkerType(text)) {
            case 1:
                parser = new EmoticonCommand();
                break;
            case 2:
                parser = new ProfileTagCommand();
                break;
            case 3:
                parser = new WebCommand();
                if (currentContact != null) {
                    // WebCommand reads its group through static fields, so they are set
                    // before execute. A null group id becomes "0". With no current group the
                    // previous values stay.
                    WebCommand.sessionId = currentContact.getGroupId() == null ? "0" : currentContact.getGroupId();
                    WebCommand.sessionKey = currentContact.getGroupName();
                }
                break;
            case 4:
                parser = new DebugCommand();
                break;
            default:
                return text;
        }
        // A parser that is inactive before rendering gets the text after its first two characters,
        // and the whole message becomes empty. So text must hold at least two characters here.
        if (!parser.isActive()) {
            parser.render(text.substring(2));
            text = "";
        } else {
            // With a triple-hash match, range gives the first and last index of the marker;
            // otherwise the marker is the whole text. Example: range {3, 9} takes the seven
            // characters from index 3 to 9. With getMode() 2, the parser renders the marker's
            // characters 2 to 5, leaving out the lead and the closing character.
            int[] range = TextMarkerParser.findMarkerPositions(text, parser.getType());
            String marker;
            if (TextMarkerParser.isTripleHashMatched()) {
                marker = text.substring(range[0], range[1] + 1);
            } else {
                marker = text;
            }
            String result = parser.render(TextMarkerParser.isTripleHashMatched()
                    ? marker.substring(parser.getMode(), marker.length() - 1)
                    : marker.substring(parser.getMode()));
            // isActive is read again after render, since rendering may change it. That value
            // decides between showing the result locally and substituting it into the text.
            markerActive = parser.isActive();
            if (!markerActive) {
                // Web and debug commands: the result shows in the open chat only, nothing is sent.
                if (currentContact != null) {
                    chatController.appendMessage(result, currentContact);
                }
                return "";
            }
            // A null result becomes one space. Only the first occurrence of the marker is
            // replaced.
            String replacement = result == null ? " " : result;
            try {
                // Marker and replacement are quoted, so $, \ and regex characters are taken
                // literally. Any exception leaves the text as it was.
                text = text.replaceFirst(Pattern.quote(marker), Matcher.quoteReplacement(replacement));
            } catch (Exception e) {
            }
        }
        return text;
    }

    /**
     * With type 0, connection types 0, 2 and 4 want an HTTP manager built with false, and types 1,
     * 3 and 5 one built with true. With type 1, types 1 and 3 want HTTP with true. Types 0, 2, 4
     * and 5 want TCP, unless detectType is true, which sets useHttp and picks HTTP with false. Any
     * other type or connection type changes nothing. Example: type 1, connection 5, detectType
     * false and no manager builds a TCPNetManager.
     */
    public final void updateNetworkType(int type, int types, boolean detectType) {
        if (type == 0) {
            switch (types) {
                case 0:
                case 2:
                case 4:
                    switchNetworkManager(false);
                    break;
                case 1:
                case 3:
                case 5:
                    switchNetworkManager(true);
                    break;
                default:
                    break;
            }
        } else if (type == 1) {
            switch (types) {
                case 0:
                case 2:
                case 4:
                case 5:
                    if (detectType) {
                        useHttp = detectType;
                        switchNetworkManager(false);
                        break;
                    }
                    // An existing TCP manager is kept as it is.
                    if (networkManager != null && networkManager instanceof TCPNetManager) {
                        break;
                    }
                    if (networkManager != null) {
                        networkManager.shutdown();
                        networkManager = null;
                    }
                    networkManager = new TCPNetManager();
                    // A TCP manager that did not connect is dropped, which leaves networkManager
                    // null.
                    if (!((TCPNetManager) networkManager).connected) {
                        networkManager = null;
                    }
                    NetworkMonitor.setDataEnabled(false);
                    break;
                case 1:
                case 3:
                    switchNetworkManager(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onResultReceived(int type, StringList obj) {
        Message msg = new Message();
        msg.what = type;
        msg.obj = obj;
        mainHandler.sendMessage(msg);
    }

    @Override
    public final void onObjectReceived(int requestType, Object parameters) {
        switch (requestType) {
            case 0: {
                // A gateway request ends any running sync. Null parameters ask with a null
                // address.
                instance.syncing = false;
                if (parameters == null) {
                    netManager.sendGatewayRequest(null);
                    break;
                }
                Object[] params = (Object[]) parameters;
                if (params.length > 0) {
                    netManager.sendGatewayRequest((String) params[0]);
                }
                break;
            }
            case 1:
                // The transport is chosen for the current connection type before connecting.
                updateNetworkType(1, NetworkManager.getConnectionType(), useHttp);
                netManager.connect();
                break;
            case 2: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 3) {
                    netManager.sendRegisterRequest((String) params[0], (String) params[1], (String) params[2]);
                }
                break;
            }
            case 3: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendStatusChange((Integer) params[0]);
                }
                break;
            }
            case 4: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendGroupRequest(((Integer) params[0]).intValue());
                }
                break;
            }
            case 5: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 3) {
                    netManager.sendContactRequest(((Integer) params[0]).intValue(), (String) params[1], ((Integer) params[2]).intValue());
                }
                break;
            }
            case 6: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    netManager.sendAddContact((String) params[0], (String) params[1]);
                }
                break;
            }
            case 7: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    netManager.sendBlockRequest((String) params[0], ((Integer) params[1]).intValue());
                }
                break;
            }
            case 8: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    netManager.sendRdcRequest((String) params[0], ((Integer) params[1]).intValue());
                }
                break;
            }
            case 9: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0 && params[0] != null) {
                    netManager.sendRsiRequest((String) params[0]);
                }
                break;
            }
            case 10: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    netManager.sendResponse((Integer) params[0], (Integer) params[1]);
                }
                break;
            }
            case 11: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 5) {
                    netManager.sendMessage((String) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4]);
                }
                break;
            }
            case 12:
                netManager.sendPhotoRequest();
                break;
            case 13: {
                DebugLog.logVerbose("case EVENT_NET_SEND_MEG1");
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    String msgContent = (String) params[1];
                    String contactID = (String) params[0];
                    // The text is shown in the chat right away, whether it is sent now or
                    // buffered.
                    ContactGroup contactGroup = ChatController.getOrCreateChat(contactID);
                    String groupID = null;
                    if (contactGroup != null) {
                        groupID = contactGroup.getGroupId();
                        chatController.appendMessage(msgContent, contactGroup);
                    }
                    DebugLog.logVerbose("case EVENT_NET_SEND_MEG2 contactID=" + contactID);
                    // A chat with a group id in fastMode sends at once. The first text of a chat,
                    // while expanded is false, gets a space and the configured link value appended
                    // and sets expanded. Later texts go out plain.
                    if (StringUtils.isNotEmpty(groupID) && fastMode) {
                        DebugLog.logVerbose("case EVENT_NET_SEND_MEG3");
                        if (!contactGroup.expanded) {
                            contactGroup.expanded = true;
                            netManager.sendTextMessage(groupID, new StringBuilder(String.valueOf(msgContent)).append(" ")
                                    .append(instance.getConfigValue(AppConfig.msgLinkKey)).toString());
                            break;
                        }
                        netManager.sendTextMessage(groupID, msgContent);
                        break;
                    }
                    // Without a group id or fastMode, an active chat is marked online and RSI
                    // request 9 asks for a session for the contact.
                    if (contactGroup != null && contactGroup.isActive()) {
                        contactGroup.markOnline();
                        onObjectReceived(9, new Object[]{contactID});
                    }
                    DebugLog.logVerbose("case EVENT_NET_SEND_MEG4");
                    // The text is then buffered per contact. Example: "hi" then "ok" sent to a
                    // fresh chat with no session give a buffer of "hi" with a space and the link
                    // value appended, then "ok".
                    ArrayList messageBuffer = (ArrayList) pendingMessages.get(contactID);
                    if (messageBuffer == null) {
                        ArrayList buffer = new ArrayList();
                        if (!contactGroup.expanded) {
                            contactGroup.expanded = true;
                            buffer.add(new StringBuilder(String.valueOf(msgContent)).append(" ")
                                    .append(instance.getConfigValue(AppConfig.msgLinkKey)).toString());
                        } else {
                            buffer.add(msgContent);
                        }
                        pendingMessages.put(contactID, buffer);
                        break;
                    }
                    if (!contactGroup.expanded) {
                        contactGroup.expanded = true;
                        messageBuffer.add(new StringBuilder(String.valueOf(msgContent)).append(" ")
                                .append(instance.getConfigValue(AppConfig.msgLinkKey)).toString());
                        break;
                    }
                    messageBuffer.add(msgContent);
                }
                break;
            }
            case 14: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendTagRequest((String) params[0]);
                }
                break;
            }
            case 15: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 3) {
                    netManager.sendOfflineMessage((String) params[0], (String) params[1], (String) params[2]);
                }
                break;
            }
            // Logout. exitApp and handleUncaught set exitPending before sending it.
            case 16:
                netManager.sendLogout();
                break;
            case 17: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    try {
                        // An empty value is skipped. A non-numeric one throws and is swallowed.
                        if (!"".equals(params[0].toString())) {
                            netManager.sendCallRequest(Integer.parseInt(params[0].toString()));
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            }
            // With a non-empty remote user the transfer starts now, and currentMessage tracks it.
            // Otherwise the file is queued in pendingFiles under params[0] as four flat entries:
            // user, path, size, type. Two queued files give a list of eight.
            // The first one queued asks for a session, as a first text does. Type 22 is a voice
            // clip: it waits for the session the same way, then goes on as request 22.
            case 18: {
                Object[] fileParams = (Object[]) parameters;
                if (fileParams != null && fileParams.length >= 5) {
                    String remoteUser = (String) fileParams[1];
                    if (StringUtils.isNotEmpty(remoteUser)) {
                        String filePath = (String) fileParams[2];
                        // fileParams[3] must be a Long and fileParams[4] a Byte, or these unboxing
                        // casts throw.
                        long fileSize = (Long) fileParams[3];
                        byte fileType = (Byte) fileParams[4];
                        if (fileType == 22) {
                            // A voice clip goes on as request 22, with user, size and path in that
                            // order.
                            onObjectReceived(22, new Object[]{remoteUser, Long.valueOf(fileSize), filePath});
                            break;
                        }
                        // The name is the part after the last "/", or the whole path when there is
                        // none: "/a/b/c.txt" gives "c.txt". It is encoded for the ROI request,
                        // which sends the size as decimal text.
                        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        currentFileTransfer = new ChatMessage(fileType, remoteUser, filePath, fileName, fileSize);
                        netManager.sendRoiRequest(remoteUser, StringUtils.encode(fileName), fileSize + "");
                        break;
                    }
                    ArrayList messages = (ArrayList) pendingFiles.get((String) fileParams[0]);
                    if (messages == null) {
                        ArrayList files = new ArrayList();
                        files.add((String) fileParams[1]);
                        files.add((String) fileParams[2]);
                        files.add((Long) fileParams[3]);
                        files.add((Byte) fileParams[4]);
                        pendingFiles.put((String) fileParams[0], files);
                        // requestCallId runs only for a contact's first queued file; later files
                        // just join the list.
                        chatController.requestCallId((String) fileParams[0], 1);
                        break;
                    }
                    messages.add((String) fileParams[1]);
                    messages.add((String) fileParams[2]);
                    messages.add((Long) fileParams[3]);
                    messages.add((Byte) fileParams[4]);
                }
                break;
            }
            case 20: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendSndRequest((String) params[0]);
                }
                break;
            }
            case 21: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 4) {
                    netManager.sendRotRequest((String) params[0], (String) params[1], ((Long) params[2]).longValue(), ((Integer) params[3]).intValue());
                }
                break;
            }
            case 22: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 3) {
                    // currentFileTransfer holds the voice clip only while the reserve request is
                    // built, and is null again afterwards.
                    currentFileTransfer = new ChatMessage((String) params[0], ((Long) params[1]).longValue());
                    currentFileTransfer.setType(22);
                    netManager.sendReserveRequest((String) params[0], ((Long) params[1]).longValue(), (String) params[2]);
                    currentFileTransfer = null;
                }
                break;
            }
            case 23: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    ItemInfo itemInfo = (ItemInfo) params[0];
                    // Filled by updateContactFromRcn when an online member's avatar changed.
                    netManager.appendCommandToBuffer(itemInfo.label, itemInfo.detail, itemInfo.icon);
                }
                break;
            }
            case 24: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    // A non-numeric APN type throws NumberFormatException, which is not caught
                    // here.
                    int apnType = Integer.valueOf((String) params[0]);
                    netManager.sendApnRequest(apnType, (String) params[1]);
                }
                break;
            }
            case 25: {
                // Takes the URL as a plain String. null is passed on unchecked.
                String offlineUrl = (String) parameters;
                netManager.sendRcmRequest(offlineUrl);
                break;
            }
            case 26: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    netManager.sendTextMessage((String) params[0], (String) params[1]);
                }
                break;
            }
            case 27: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendImageRequest((String) params[0]);
                }
                break;
            }
            case 28: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    // Parse failures are swallowed and nothing is sent.
                    try {
                        if (!"".equals(Integer.parseInt((String) params[0]))) {
                            netManager.sendArnRequest(Integer.parseInt((String) params[0]));
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case 29: {
                Object[] params = (Object[]) parameters;
                // profileRequested is set even when too few parameters arrive and nothing is sent.
                profileRequested = true;
                if (params != null && params.length >= 2) {
                    try {
                        // Sleeps 300 ms on the calling thread before sending the ROC request.
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    netManager.sendRocRequest((String) params[0], (String) params[1]);
                }
                break;
            }
            case 30: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 6) {
                    netManager.sendAbinRequest((String) params[0], ((Integer) params[1]).intValue(), (String) params[2],
                            ((Integer) params[3]).intValue(), ((Integer) params[4]).intValue(), ((Integer) params[5]).intValue());
                }
                break;
            }
            case 31: {
                Object[] params = (Object[]) parameters;
                // Answers the offer held in currentFileTransfer, using its id, user and path.
                // Nothing goes out when there is no offer.
                if (params != null && params.length >= 2 && currentFileTransfer != null) {
                    boolean accepted = (Boolean) params[0];
                    netManager.sendFileAnswer(currentFileTransfer.getTransferId(), currentFileTransfer.getRemoteUser(),
                            currentFileTransfer.getFilePath(), accepted, ((Integer) params[1]).intValue());
                }
                break;
            }
            case 32: {
                Object[] params = (Object[]) parameters;
                // Like 31, this needs currentFileTransfer to be set. The answer, though, uses the
                // passed id, user and path, with the id parsed from text and 0 as the last
                // argument.
                if (params != null && params.length >= 4 && currentFileTransfer != null) {
                    boolean accepted = (Boolean) params[0];
                    String transferId = (String) params[1];
                    String remoteUser = (String) params[2];
                    String filePath = (String) params[3];
                    netManager.sendFileAnswer(Integer.parseInt(transferId), remoteUser, filePath, accepted, 0);
                }
                break;
            }
            case 33: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendArvRequest(((Integer) params[0]).intValue());
                }
                break;
            }
            case 34: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 2) {
                    netManager.sendAocRequest((String) params[0], ((Integer) params[1]).intValue());
                }
                break;
            }
            case 35: {
                String queueOwner = (String) parameters;
                // Takes the owner as a plain String, not an array.
                netManager.sendQueuedItems(queueOwner);
                break;
            }
            case 36: {
                Object[] params = (Object[]) parameters;
                // Unlike the other array codes, null parameters throw here.
                if (params.length > 0) {
                    netManager.sendRgaRequest((String) params[0]);
                }
                break;
            }
            case 37: {
                String profile = (String) parameters;
                netManager.sendRegisterCommon(profile);
                break;
            }
            case 38: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length >= 3) {
                    netManager.sendRegisterWsRequest((String) params[0], (String) params[1], (String) params[2]);
                }
                break;
            }
            case 39: {
                Object[] loginParams = (Object[]) parameters;
                if (loginParams != null && loginParams.length >= 2) {
                    // The transport is chosen first. loginSent then lets only one authentication
                    // out until resetSession or resetState clears it.
                    updateNetworkType(1, NetworkManager.getConnectionType(), useHttp);
                    if (!loginSent) {
                        loginSent = true;
                        netManager.requestAuthentication((String) loginParams[0], (String) loginParams[1]);
                    }
                }
                break;
            }
            case 40: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendAckRequest(((Integer) params[0]).intValue());
                }
                break;
            }
            case 41: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendAocrRequest(((Integer) params[0]).intValue());
                }
                break;
            }
            case 42: {
                Object[] params = (Object[]) parameters;
                if (params != null && params.length > 0) {
                    netManager.sendAcrRequest(((Integer) params[0]).intValue());
                }
                break;
            }
            case 43:
                netManager.sendRnnsRequest();
                break;
            case 44:
                netManager.sendProfileSync();
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized, so two concurrent callers cannot both see an empty buffer. Rows are dropped
     * unless a user is logged in. The first row into an empty buffer schedules helper message 1 in
     * 2 s. Rows added while the buffer is non-empty schedule nothing more, so three rows arriving
     * one after another into an empty buffer give one message.
     */
    public final synchronized void putRcnInBuffer(String[] extractedFromCmd) {
        DebugLog.logVerbose("Begin synchronized PutRCNinBuffer()");
        if (loggedIn) {
            if (rcnBuffer.size() == 0) {
                rcnBuffer.add(extractedFromCmd);
                helperHandler.sendEmptyMessageDelayed(1, 2000L);
            } else {
                rcnBuffer.add(extractedFromCmd);
            }
            DebugLog.logVerbose("after synchronized PutRCNinBuffer()");
        }
    }

    /**
     * Does nothing when already paused. Each contact saves its state in order, which resumeSync
     * restores, and a non-zero state is then set to 0.
     */
    public final void pauseSync() {
        if (!paused) {
            paused = true;
            if (account != null) {
                // The account's own state is kept in savedState so resumeSync can restore it.
                savedState = account.getState();
                account.setState(0);
                Iterator iterator = groupMap.values().iterator();
                while (iterator.hasNext()) {
                    ContactRegistry registry = (ContactRegistry) iterator.next();
                    Collection membersList = registry.contacts.values();
                    Iterator memberI = membersList.iterator();
                    while (memberI.hasNext()) {
                        Buddy contact = (Buddy) memberI.next();
                        contact.order = contact.getState();
                        if (contact.getState() != 0) {
                            contact.setState(0);
                        }
                    }
                }
            }
            // resumeSync does not restore chat rows. Each one gets status 0, is unselected and
            // loses its group id.
            for (Iterator iterator = contactMap.values().iterator(); iterator.hasNext(); ) {
                ContactGroup group = (ContactGroup) iterator.next();
                group.status = 0;
                group.selected = false;
                group.clearGroupId();
            }
            // The contact list screen is notified with a U_STATE item through result 0.
            StringList notifyList = new StringList();
            notifyList.title = ContactListActivity.className;
            notifyList.items.add("U_STATE");
            onResultReceived(0, notifyList);
        }
    }

    @Override
    public final void onEventReceived(int code, Object object) {
        switch (code) {
            case 0:
                // Saves the current clientInfo, which resetState sets to null.
                appPreferences.saveClientInfo(clientInfo);
                break;
            case 2:
                if (account != null) {
                    // The loaded groups replace the registries map. listDirty is set only when
                    // at least one group came back, while contactsLoaded is set regardless.
                    if ((groupMap = chatDatabase.loadGroups(account.getAccount())).size() != 0) {
                        listDirty = true;
                    }
                    contactsLoaded = true;
                    StringList notifyList = new StringList();
                    notifyList.title = ContactListActivity.className;
                    notifyList.items.add("U_STATE");
                    onResultReceived(0, notifyList);
                }
                break;
            case 3:
                // Schedules helper message 4 in 2 s. cancelHeartbeat removes it if it is still
                // queued.
                helperHandler.sendEmptyMessageDelayed(4, 2000L);
                break;
            case 4: {
                Object[] params = (Object[]) object;
                if (params != null && params.length > 0) {
                    chatDatabase.deleteUserData((String) params[0]);
                }
                break;
            }
            case 6:
                if (account != null) {
                    // The default group is keyed by its name, which includes the account. The
                    // account's own row is then inserted.
                    ContactRegistry systemGroup = new ContactRegistry("_msnv7_default_group_" + account.getAccount(),
                            getApplicationContext().getString(R.string.otherContacts));
                    groupMap.put(systemGroup.getName(), systemGroup);
                    chatDatabase.insertSelf(account);
                }
                break;
            case 7:
                if (account != null) {
                    chatDatabase.saveContact(account);
                }
                break;
            case 8: {
                Object[] params = (Object[]) object;
                if (params != null && params.length >= 2) {
                    // Code 8 saves with the passed string and false; code 13 saves with the own
                    // account and true.
                    chatDatabase.saveMessages((ContactGroup) params[0], (String) params[1], false);
                }
                break;
            }
            case 9: {
                Object[] params = (Object[]) object;
                if (params != null && params.length > 0) {
                    // The cached avatar bitmap is recycled before that contact's messages are
                    // deleted.
                    if (avatarBitmap != null) {
                        avatarBitmap.recycle();
                        avatarBitmap = null;
                    }
                    chatDatabase.deleteMessages((String) params[0]);
                }
                break;
            }
            case 10: {
                Object[] params = (Object[]) object;
                if (params != null && params.length > 0) {
                    chatDatabase.clearLastMessages((ContactGroup) params[0]);
                }
                break;
            }
            case 11: {
                Object[] params = (Object[]) object;
                if (params != null && params.length > 0) {
                    chatDatabase.deleteContact((String) params[0]);
                }
                break;
            }
            case 12:
                chatDatabase.updateSelfHeadIcon(account.getAccount(), account.getHeadIcon());
                break;
            case 13: {
                Object[] params = (Object[]) object;
                if (params != null && params.length > 0) {
                    chatDatabase.saveMessages((ContactGroup) params[0], account.getAccount(), true);
                }
                break;
            }
            case 14:
                // pendingBookmark must be set before code 14 arrives.
                appPreferences.addBookmark(pendingBookmark);
                break;
            case 15:
                appPreferences.removeBookmark();
                break;
            case 16:
                appPreferences.saveCurrentBookmark();
                break;
            default:
                break;
        }
    }

    /**
     * Maps are cached per configName, which defaults to "default". The first lookup reads 201c.cfg
     * from app files, or the bundled defaults when that file is missing. On a missed key the
     * bundled defaults are read again and searched, leaving the cached map in place.
     * The result is null if they lack the key too.
     */
    public final String getConfigValue(String key) {
        if (configName == null) {
            configName = "default";
        }
        if (configCache == null) {
            configCache = new HashMap();
        }
        HashMap mp = (HashMap) configCache.get(configName);
        if (mp == null) {
            mp = new HashMap();
            loadProperties(openConfigStream(), mp);
            configCache.put(configName, mp);
        }
        String ret = (String) mp.get(key);
        // Example: a key present only in the bundled defaults is parsed from the resource again on
        // every call, because that defaults map is not cached.
        if (ret == null) {
            HashMap defaults = new HashMap();
            loadProperties(getResources().openRawResource(R.raw.defaultconfig), defaults);
            ret = (String) defaults.get(key);
        }
        return ret;

    }

    /**
     * Always clears paused, even if pauseSync never ran. The account's own state becomes
     * savedState, with 0 turned into 1: saved 0 gives 1 and saved 3 gives 3. Each contact gets
     * back the state pauseSync stored in order, and the contact list receives U_STATE. Chat rows
     * stay as pauseSync left them.
     */
    public final void resumeSync() {
        paused = false;
        if (account != null) {
            account.setState(savedState == 0 ? 1 : savedState);
            Iterator iterator = groupMap.values().iterator();
            while (iterator.hasNext()) {
                ContactRegistry registry = (ContactRegistry) iterator.next();
                Collection membersList = registry.contacts.values();
                Iterator memberI = membersList.iterator();
                while (memberI.hasNext()) {
                    Buddy contact = (Buddy) memberI.next();
                    contact.setState(contact.order);
                }
            }
        }
        StringList notifyList = new StringList();
        notifyList.title = ContactListActivity.className;
        notifyList.items.add("U_STATE");
        onResultReceived(0, notifyList);
    }

    public final void installCrashHandler() {
        // The previous handler is saved first so handleUncaught can fall back to it. initCore
        // calls this.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    public final void enableKeepAlive() {
        netManager.sendKeepAlive(true);
    }

    public final void disableKeepAlive() {
        netManager.sendKeepAlive(false);
    }

    /**
     * Non-HTTP managers use 100 s. HTTP uses 3.333 s in fastMode, 5 s on a slow network and 10 s
     * otherwise. The log rounds down: 3333 / 1000 prints 3.
     * The heartbeat counts as active from here until stopHeartbeat.
     */
    public final void scheduleHeartbeat() {
        Message msg = new Message();
        msg.what = 3;
        int heartbeatPeriod = 100000;
        if (networkManager instanceof HttpNetManager) {
            if (fastMode) {
                heartbeatPeriod = 3333;
            } else if (slowNetwork) {
                heartbeatPeriod = 5000;
            } else {
                heartbeatPeriod = 10000;
            }
        }
        DebugLog.logVerbose("schedule next HeartBeat in " + heartbeatPeriod / 1000 + " second later");
        heartbeatActive = true;
        // Each call queues one more message 3. The removeMessages calls in stopHeartbeat,
        // cancelHeartbeat and resetState drop all of them.
        mainHandler.sendMessageDelayed(msg, heartbeatPeriod);
    }

    @Override
    public final void exitApp() {
        if (networkMonitor != null) {
            try {
                NetworkMonitor monitor = getNetworkMonitor();
                getApplicationContext();
                // When no user is signed in, no logout is sent, and the loop below ends at once
                // unless exitPending is already true.
                if (monitor.isNetworkAvailable()) {
                    if (loggedIn) {
                        exitPending = true;
                        instance.onObjectReceived(16, null);
                    }

                    // Waits up to 20 seconds for the logout to finish.
                    int waitTime = 0;
                    while (exitPending) {
                        try {
                            Thread.sleep(100L);
                            waitTime = waitTime + 100;
                            if (waitTime >= 20000) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Listening stops even when the logout wait threw.
            networkMonitor.stopListening();
        }
        if (soundPlayer != null)
            soundPlayer.release();
        if (alertPlayer != null)
            alertPlayer.release();
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception re) {
            re.printStackTrace();
        }

        // Once the looper has quit, messages sent to helperHandler are no longer handled.
        helperLooper.quit();
        resetState();
        if (DebugLog.logStream != null) {
            try {
                DebugLog.logStream.flush();
                DebugLog.logStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            DebugLog.logStream = null;
        }
        if (vibrator != null) vibrator.cancel();
        lastHeartbeat = 0L;
        releaseWakeLock();
        super.exitApp();
    }

    /**
     * Removes heartbeat message 3 from mainHandler. It also removes messages 1, the RCN batch, and
     * 4, from storage event 3, from helperHandler; failures there are only printed.
     */
    public final void cancelHeartbeat() {
        mainHandler.removeMessages(3);
        try {
            helperHandler.removeMessages(1);
            helperHandler.removeMessages(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns session state to idle after logout or exit. It does not touch the players, receivers
     * or the helper thread.
     */
    public final void resetState() {
        syncing = false;
        // loginDone records whether a login was sent, so it must be read before loginSent is
        // cleared below.
        if (loginSent) {
            loginDone = true;
        } else {
            loginDone = false;
        }
        dirtyFlag = false;
        weiboClient = null;
        sendQueue = null;
        reconnecting = false;
        if (rcnBuffer != null)
            rcnBuffer.clear();
        listDirty = true;
        pendingEvents.removeAllElements();
        slowNetwork = false;
        errorCount = 0;
        keyLoaded = false;
        selectedIndex = -1;
        connecting = false;
        loginSent = false;
        sending = false;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // The request list and table become null, not empty.
        if (pendingRequests != null) {
            pendingRequests.clear();
            pendingRequests = null;
        }
        if (pendingTable != null) {
            pendingTable.clear();
            pendingTable = null;
        }
        lastIndex = -1;
        exitPending = false;
        waitingAuth = false;
        contactsDirty = true;
        lastAccount = null;
        listReset = true;
        heartbeatActive = false;
        parserStarted = false; // the next login starts the heartbeat again
        resetPending = false;
        viewState = 0;
        contactsLoaded = false;
        pendingAuth = false;
        mainHandler.removeMessages(3);
        fastMode = false;
        offlineSynced = false;
        sessionExiting = false;
        loggedIn = false;
        loginStatus = 1; // the contact list, kept, shows "Signing in…" again on the next sign-in
        profileLoaded = false;
        clientInfo = null;
        // Roster groups, chat rows and the flat list are emptied in place, so other holders of
        // these objects also see them empty.
        groupMap.clear();
        contactMap.clear();
        contactList.clear();
        currentContact = null;
        currentFileTransfer = null;
        chatCount = 0;
        // MainActivity receives message 1 when one is registered.
        if (mainActivity != null) {
            ((MainActivity) mainActivity).handler.sendEmptyMessage(1);
        }
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        pendingList.clear();
        // The transport is shut down last.
        if (networkManager != null) {
            networkManager.shutdown();
            networkManager = null;
        }
        pendingRestart = false;
    }

    /**
     * Vibrates for 1000 ms. The service is fetched on first use.
     */
    public final void vibrate() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(1000L);
    }

    /**
     * Takes a partial wake lock, tagged with the class name, only when none exists.
     * releaseWakeLock frees it.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            DebugLog.logVerbose("Acquiring wake lock");
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    /**
     * Storage that is mounted or read-only counts as present; otherwise result 7 shows the no-card
     * message and the method returns false. When storage is present, free bytes are freeBlocks
     * times blockSize. Anything under 102400 bytes shows the low-space message and returns false.
     * Example: 4096-byte blocks with 24 free give 98304 bytes, so the result is false.
     */
    public final boolean checkStorageSpace() {
        boolean hasAvaiableSpace = true;
        String status = null;
        status = Environment.getExternalStorageState();
        if ((Environment.MEDIA_MOUNTED.equals(status))
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {

        } else {
            hasAvaiableSpace = false;
            StringList statuslist = new StringList();
            statuslist.addString(R.string.nosdcarderror);
            onResultReceived(7, statuslist);
        }
        if (hasAvaiableSpace) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            long freeBlocks = stat.getFreeBlocks();
            long currentFreeSize = freeBlocks * blockSize;

            if (currentFreeSize < 1024 * 100) {
                hasAvaiableSpace = false;
                StringList statuslist = new StringList();
                statuslist.addString(R.string.dcardnoengouthspaceerror);
                onResultReceived(7, statuslist);
            }
        }
        return hasAvaiableSpace;
    }

    /**
     * Set up once the Application exists: the crash handler, and the receivers for connectivity
     * changes and Wi-Fi state that exitApp and MainActivity unregister.
     */
    public final void initCore() {
        installCrashHandler();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(networkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    // Drops the current transport; startNetwork builds a new one and signs in again.
    public final void stopNetwork() {
        if (networkManager != null) {
            networkManager.shutdown();
            networkManager = null;
        }
    }

    /**
     * Request 1 chooses the transport and connects.
     */
    public final void startNetwork() {
        onObjectReceived(1, null);
    }

    // Closing the connection ends its session too, so openConnection signs in again.
    public final void closeConnection() {
        stopNetwork();
        resetSession();
    }

    /**
     * Only connects. Signing in is request 39, which loginSent lets through again after
     * closeConnection.
     */
    public final void openConnection() {
        startNetwork();
    }

    /**
     * Unlike closeConnection, this leaves loginSent and the heartbeat alone, so request 39 still
     * sends no second login.
     */
    public final void reconnect() {
        stopNetwork();
        startNetwork();
    }

    // The transport gave up: no more heartbeats, and everyone shows offline until resumeSync.
    public final void onConnectionLost() {
        stopHeartbeat();
        pauseSync();
    }

    public final void handleNetworkError() {
        onConnectionLost();
    }

    // The network is gone: the transport is dropped as well.
    public static void disconnect() {
        instance.stopNetwork();
        instance.onConnectionLost();
    }

    // Replays what arrived while no screen could show it: the notice as 7, the dialog as 10.
    public final void flushPending() {
        if (isBackgrounded && secondaryRoute != null) {
            onResultReceived(7, secondaryRoute);
        }
        if (isForeground && primaryRoute != null) {
            onResultReceived(10, primaryRoute);
        }
    }

    /**
     * Drops both held routes and their flags, so flushPending then replays nothing.
     */
    public static void clearPending() {
        instance.secondaryRoute = null;
        instance.isBackgrounded = false;
        instance.primaryRoute = null;
        instance.isForeground = false;
    }

    // Recounts each roster group's online members after contacts or groups changed.
    public static void refreshGroups() {
        // Example: members in states 0, 1, 0, 3 and 2 give an onlineCount of 3.
        for (Iterator it = groupMap.values().iterator(); it.hasNext(); ) {
            ContactRegistry registry = (ContactRegistry) it.next();
            int onlineCount = 0;
            for (Iterator members = registry.contacts.values().iterator(); members.hasNext(); ) {
                if (((Buddy) members.next()).getState() != 0) {
                    onlineCount++;
                }
            }
            registry.onlineCount = onlineCount;
        }
    }

    // Avatars are announced only when the account has not turned head updates off.
    public static boolean isIconSupportEnabled() {
        // With no account signed in, this returns true.
        return account == null || !account.isNoUpdateHead();
    }

    /**
     * Picks the gateway for try number index, in the order "#%dp show" lists: AppConfig.serverUrl
     * first and the product addresses after it, or with isProductDpFirst the two product
     * addresses first and AppConfig.serverUrl last.
     */
    public static void selectServer(int index) {
        // Example: without isProductDpFirst, index 0 uses the custom server and index 1 does not.
        // With it, indices 0 and 1 do not and index 2 does.
        useCustomServer = isProductDpFirst ? index >= 2 : index == 0;
    }

    // Before exit: the heartbeat chain and the RCN batch stop.
    public static void cleanUp() {
        instance.cancelHeartbeat();
        stopHeartbeat();
    }

    // The advertisement shown in the contact list; null until one is received.
    public final AdInfo getAdInfo() {
        return adInfo;
    }

    public static final class AdInfo {
        public int type;
        public String link;
        public Bitmap image;
    }

    // Names the other classes use for the members above.

    public static CoreControler getContext() {
        // Null until the constructor has run.
        return instance;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity();
    }

    public static void setCurrentActivity(Class activityClass) {
        moveToFront(activityClass);
    }

    public static void openActivity(BaseActivity activity) {
        popActivity(activity);
    }

    public static void startChat(BaseActivity activity) {
        popActivity(activity);
    }

    // Message 2 runs exitApp on the main thread.
    public static void exit() {
        sendHeartbeatMessage();
    }

    /**
     * quit and logout post the same message 2 as exit.
     */
    public static void quit() {
        sendHeartbeatMessage();
    }

    public static void logout() {
        sendHeartbeatMessage();
    }

    /**
     * Static access to the private handleUncaught for other classes in this package.
     */
    static boolean handleUncaughtException(CoreControler controler, Thread thread, Throwable ex) {
        return controler.handleUncaught(thread, ex);
    }

    /**
     * Applies the RCN row through updateContactFromRcn. The result is true only when the member
     * came online.
     */
    static boolean matchesPending(CoreControler controler, String[] rcn, ContactRegistry registry) {
        return controler.updateContactFromRcn(rcn, registry);
    }

    /**
     * Rows are buffered for the batched update, and dropped when no user is signed in.
     */
    public final void handleCommand(String[] rcn) {
        putRcnInBuffer(rcn);
    }

    public static boolean isActiveChat(String account) {
        return isCurrentChat(account);
    }

    /**
     * refreshChatList and the next four names all rebuild contactList from contactMap.
     */
    public static void refreshChatList() {
        rebuildContactList();
    }

    public static void refreshContactViews() {
        rebuildContactList();
    }

    public static void refreshSessions() {
        rebuildContactList();
    }

    public static void saveSessions() {
        rebuildContactList();
    }

    public static void updateChatView() {
        rebuildContactList();
    }

    /**
     * Gives the same result as getStorageCacheDir(value).
     */
    public final File getDirectory(int value) {
        return getStorageCacheDir(value);
    }

    /**
     * Sets everyone offline through pauseSync. resumeSession and resume undo it with resumeSync.
     */
    public final void disconnectAll() {
        pauseSync();
    }

    public final void resumeSession() {
        resumeSync();
    }

    public final void resume() {
        resumeSync();
    }

    // The session is over: no more heartbeats, and the next request 39 signs in again.
    public static void resetSession() {
        stopHeartbeat();
        loginSent = false;
    }

    /**
     * The full session reset, the same as resetState.
     */
    public final void clearAccount() {
        resetState();
    }

    public final void playShake() {
        vibrate();
    }

    public final String getPref(String key) {
        return getConfigValue(key);
    }

    public final String getConfig(String key) {
        return getConfigValue(key);
    }

    /**
     * A true argument also sets useHttp.
     */
    public static String getTransportType(boolean detectType) {
        return getNetworkTypeName(detectType);
    }

    /**
     * This name and the next three all run updateNetworkType with the same arguments.
     */
    public final void createManager(int type, int types, boolean detectType) {
        updateNetworkType(type, types, detectType);
    }

    public final void postStateEvent(int type, int types, boolean detectType) {
        updateNetworkType(type, types, detectType);
    }

    public final void postConnectionEvent(int type, int types, boolean detectType) {
        updateNetworkType(type, types, detectType);
    }

    public final void sendEvent(int type, int types, boolean detectType) {
        updateNetworkType(type, types, detectType);
    }

    // Dispatch names: requests (Object) go to onObjectReceived, screen results (StringList) to
    // onResultReceived, storage codes to onEventReceived.

    public final void dispatch(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void dispatch(int code, StringList list) {
        onResultReceived(code, list);
    }

    public final void dispatchEvent(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void dispatchEvent(int code, StringList list) {
        onResultReceived(code, list);
    }

    public final void postEvent(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void postEvent(int code, StringList list) {
        onResultReceived(code, list);
    }

    public final void sendEvent(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void sendEvent(int code, StringList list) {
        onResultReceived(code, list);
    }

    public final void postAction(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void postAction(int code, StringList list) {
        onResultReceived(code, list);
    }

    public final void sendCommand(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void sendMessage(int code, Object params) {
        onObjectReceived(code, params);
    }

    public final void handleEvent(int code, Object params) {
        onObjectReceived(code, params);
    }

    /**
     * This form goes to dispatchRoute, unlike the other StringList forms, which post to
     * onResultReceived.
     */
    public final void handleEvent(StringList route) {
        dispatchRoute(route);
    }

    public final void notifyState(int code, StringList list) {
        onResultReceived(code, list);
    }

    public final void postUiEvent(int code, StringList list) {
        onResultReceived(code, list);
    }

    /**
     * This name and the next five go to onEventReceived, so their codes are storage codes. For
     * example, code 2 here reloads groups from the database, while code 2 through sendCommand
     * sends a register request.
     */
    public final void sendRequest(int code, Object params) {
        onEventReceived(code, params);
    }

    public final void postRequest(int code, Object params) {
        onEventReceived(code, params);
    }

    public final void postDataAction(int code, Object params) {
        onEventReceived(code, params);
    }

    public final void postCommand(int code, Object params) {
        onEventReceived(code, params);
    }

    public final void runCommand(int code, Object params) {
        onEventReceived(code, params);
    }

    public final void post(int code, Object params) {
        onEventReceived(code, params);
    }

    /** Holds the state string of the last chat-session request. */
    public static final class StatusManager {
        public String state;

        public void setState(String state) {
            this.state = state;
        }
    }
}
