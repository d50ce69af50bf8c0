/*
 * Sends diagnostic messages to up to three places, chosen by CoreControler flags. Messages go to
 * the Android log when isDebug is set, into the current conversation when isShowDebugInChat is
 * set, and to a file on external storage when isLog is set and the file stream is open. The file
 * and its stream are created lazily by openLogFile and kept in static fields, so messages logged
 * before startLogging or openLogFile never reach the file. debug, log, info and error only forward
 * to the level-specific methods.
 */
package cn.syvilor.messenger.support;

import android.os.Environment;
import android.util.Log;

import cn.syvilor.messenger.activity.ConversationActivity;
import cn.syvilor.messenger.commands.WebCommand;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.ContactGroup;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DebugLog {
  static File externalDir = Environment.getExternalStorageDirectory();
  static File logFile = null;
  public static DataOutputStream logStream = null;
  /**
   * When true, writeLine passes each line through XorCipher, keyed by the log file's name.
   */
  static boolean encryptLog = false;

  /**
   * Create the log file if need be, and associate the outputstream
   * with it.
   * 创建日志文件logFile和输出流logStream
   */
  public static void openLogFile() {
    if (CoreControler.isLog) {
      try {
        // The file is created once per process, with a generated unique name under msnlog, and
        // later calls reuse it; if the directory cannot be made, createTempFile throws an
        // IOException, which is only printed.
        if (logFile == null) {
          File dir = new File(externalDir.getAbsolutePath() + "/msnlog");
          if (!dir.exists()) {
            dir.mkdir();
          }
          logFile = File.createTempFile("messengerLog", "", dir);
        }

        if (logStream == null) {
          // The stream is opened only while logStream is null, so repeated calls keep appending to
          // the same open file.
          logStream = new DataOutputStream(new FileOutputStream(logFile));
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  public static void logException(Exception e) {
    if (CoreControler.isDebug) {
      if (e.getMessage() != null) {
        Log.e("MSN_Client", e.getMessage());
      }
      StackTraceElement[] ste = e.getStackTrace();
      for (int i = 0; i < ste.length; i++) {
        Log.e("MSN_Client", ste[i].getClassName() + " " + ste[i].getLineNumber() + " " + ste[i].getMethodName());
      }
    }
    // The file copy does not depend on isDebug; a write failure is caught and the rest of the
    // trace is dropped.
    try {
      if (logStream != null && CoreControler.isLog) {
        // write to log.
        if (e.getMessage() != null) {
          writeLine(e.getMessage());
        }
        StackTraceElement[] ste = e.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
          writeLine(ste[i].getClassName() + " " + ste[i].getLineNumber() + " " + ste[i].getMethodName());
        }
      }
    } catch (IOException ioe) {
      e.printStackTrace();
    }
  }

  public static void logVerbose(String msg) {
    if (CoreControler.isDebug) {
      Log.v("MSN_Client", msg);
    }
    if (CoreControler.isShowDebugInChat) {
      sendToConversation(msg);
    }
    try {
      if (logStream != null && CoreControler.isLog) {
        writeLine(msg);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void throwAndPrint() {
    try {
      // Throwing and catching on the spot captures the caller's stack trace, which is printed
      // without interrupting the caller.
      throw new DebugException();
    } catch (DebugException ex) {
      ex.printStackTrace();
    }
  }

  public static void logInfo(String msg) {
    if (CoreControler.isDebug) {
      Log.i("MSN_Client", msg);
    }
    if (CoreControler.isShowDebugInChat) {
      sendToConversation(msg);
    }
    try {
      if (logStream != null && CoreControler.isLog) {
        writeLine(msg);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void logError(String msg) {
    if (CoreControler.isDebug) {
      Log.e("MSN_Client", msg);
    }
    if (CoreControler.isShowDebugInChat) {
      sendToConversation(msg);
    }
    try {
      if (logStream != null && CoreControler.isLog) {
        writeLine(msg);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void debug(String msg) {
    logVerbose(msg);
  }

  public static void log(String msg) {
    logVerbose(msg);
  }

  public static void info(String msg) {
    logInfo(msg);
  }

  public static void error(String msg) {
    logError(msg);
  }

  public static void startLogging() {
    openLogFile();
  }

  /**
   * Thrown and caught by throwAndPrint to log the current stack.
   */
  public static final class DebugException extends Exception {
  }

  private static void writeLine(String msg) throws IOException {
    // The encoded form puts timestamp and message into one base64 record followed by a newline
    // record; the plain form writes them as two records. Each writeUTF record is a two-byte length
    // followed by modified UTF-8, not plain text.
    if (encryptLog) {
      logStream.writeUTF(XorCipher.xorEncode(DateUtil.getTimestamp()
          + msg + "\n", logFile.getName()));
      logStream.writeUTF("\n");
    } else {
      logStream.writeUTF(DateUtil.getTimestamp());
      logStream.writeUTF(msg + "\n");
    }
  }
  
  private static void sendToConversation(String msg) {
    // With a conversation open, its group id (or "0" when the id is null) and group name become
    // the target session; otherwise the values last left in WebCommand are reused. The message is
    // then recorded there and event 0 is dispatched, titled with ConversationActivity's class
    // name. logVerbose calls made inside BlockCipher's lock also reach this method.
    ContactGroup group = CoreControler.currentContact;
    if (group != null) {
      WebCommand.sessionId = (group.getGroupId() == null) ? "0" : group.getGroupId();
      WebCommand.sessionKey = group.getGroupName();
    }
    CoreControler.instance.netManager.socketWorker.recordMessage(WebCommand.sessionId, WebCommand.sessionKey, msg, 0, 1, "");
    StringList list = new StringList();
    list.title = ConversationActivity.className;
    // 显示测试信息
    CoreControler.instance.dispatchEvent(0, list);
  }
}
