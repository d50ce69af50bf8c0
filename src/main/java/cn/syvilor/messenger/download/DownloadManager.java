/*
 * Queues HTTP downloads, gives each a numeric id and runs one task at a time. download registers
 * the listener, and optionally an expected length, under the id and enqueues a task; enqueue
 * starts it at once when idle, and startTask sizes the byte buffer and launches DownloadThread
 * instances. When a task ends, onFinished takes the next queued task before delivering this one's
 * result, so busy stays true across the handoff. The listeners and lengths tables are keyed by the
 * id's decimal string.
 */
package cn.syvilor.messenger.download;

import android.os.Environment;
import android.util.Log;

import cn.syvilor.messenger.support.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs queued tasks one at a time and acts as the callback for each. Results go to the listener
 * given with each task's download call.
 */
public final class DownloadManager implements DownloadCallback {
    /**
     * Number of parts startTask splits a task into; every download overload sets it to 1 before
     * enqueuing.
     */
    private int threadCount = 2;
    /**
     * Expected byte counts per task id, filled only by the int-length download overload.
     */
    private Hashtable lengths = new Hashtable();
    /**
     * Static, so ids keep increasing across all manager instances; the first id handed out is 1.
     */
    private static int taskCounter;
    /**
     * Static flag that DownloadThread passes to fetch, which then connects through
     * HttpNetManager.proxy.
     */
    public static boolean debug;
    private Hashtable listeners = new Hashtable();
    private Vector queue = new Vector();
    private boolean paused = false;
    private boolean busy;

    public DownloadManager(boolean debug) {
        DownloadManager.debug = debug;
        busy = false;
    }

    /**
     * Called with the manager's lock held by download. When idle, the new task is added and
     * removed again straight away, so it starts on the caller's thread.
     */
    private void enqueue(DownloadTask task) {
        queue.add(task);
        if (!busy) {
            busy = true;
            startTask((DownloadTask) queue.remove(0));
        }
    }

    private void startTask(DownloadTask task) {
        String url = task.getUrl();

        DebugLog.logVerbose("!!!!!!!!!!!!!!!!!GET TASKID :" +
                task.taskId + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Default buffer size of 102400 bytes, replaced by any length recorded for this id.
        int length = 1024 * 100;

        if (lengths.get(task.taskId + "") != null) {
            length = (Integer) lengths.get(task.taskId + "");
            DebugLog.logVerbose("!!!!!!!!!!!!!!!!!GET LENGTH :" + length
                    + " IN RNCS SUCCESS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        // No thread starts for it, so it is reported failed here and the next task starts.
        if (length <= 0) {
            onFinished(task.taskId, null, task.getType(), false, null);
            return;
        }

        switch (task.getType()) {
            case DownloadTask.FILE:
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                try {
                    FileDownloadTask fileDownloadTask = (FileDownloadTask) task;
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fileDownloadTask.setFile(file);
                } catch (IOException e) {
                    return;
                }
                break;
            case DownloadTask.BYTE:
                ((ByteDownloadTask) task).setData(new byte[length]);
                break;
        }

        if (threadCount == 1) {
            DownloadThread thread =
                    new DownloadThread(task, 0, 0, length - 1, false);
            thread.start();
        } else {
            // With length 102400 and two threads, range is 51200: part 0 covers 0 to 51199 and the
            // last part 51200 to 102399, so the last part also takes any remainder of the
            // division.
            int range = (length / threadCount);

            Log.v("download", "length=" + length);

            task.pendingParts = threadCount;
            int i;
            for (i = 0; i < threadCount - 1; i++) {
                DownloadThread thread =
                        new DownloadThread(task, i, i * range, (i + 1) * range - 1);
                thread.start();
            }
            DownloadThread thread =
                    new DownloadThread(task, i, i * range, length - 1);
            thread.start();
        }
    }

    /**
     * Passing null selects the String overload, so no If-Modified-Since is sent and the default
     * buffer size applies.
     */
    public synchronized int download(String url, DownloadListener listener) {
        return download(url, listener, null);
    }


    /**
     * A length of zero or less makes startTask report failure without sending any request.
     */
    public synchronized int download(String url, DownloadListener listener,int length) {
        this.threadCount = 1;
        taskCounter++;
        lengths.put(taskCounter + "", length);
        listeners.put(taskCounter + "", listener);
        enqueue(DownloadTask.create(url, taskCounter, this));
        return taskCounter;
    }

    /**
     * lastModified becomes the task's If-Modified-Since value; a 304 reply then ends the task
     * unsuccessfully with a null result.
     */
    public synchronized int download(String url, DownloadListener listener,
                                     String lastModified) {
        this.threadCount = 1;
        taskCounter++;

        listeners.put(taskCounter + "", listener);
        enqueue(DownloadTask.create(url, taskCounter, this, lastModified));
        return taskCounter;
    }


    /**
     * Runs on a download thread, or in startTask for a task that starts none. It starts the next
     * queued task before notifying the listener; the queue and busy are read under the lock that
     * download holds while it enqueues.
     */
    @Override
    public void onFinished(int taskId, Object result, int type,
                           boolean success, String lastModified) {
        Log.v("download", taskId + "downloadFinished");
        // The listener entry is removed before the next task starts.
        DownloadListener listener = (DownloadListener) listeners.remove(taskId + "");
        synchronized (this) {
            if (queue.size() > 0) {
                busy = true;
                startTask((DownloadTask) queue.remove(0));
            } else {
                busy = false;
            }
        }
        if (type == DownloadTask.BYTE) {
            if (success) {
                byte[] tempData = (byte[])result;

                // Trim the trailing zero bytes of the preallocated buffer
                int contentlength = tempData.length - 1;
                
                // For a 102400-byte buffer whose last non-zero byte is at index 499, the loop
                // stops at 499 and 500 bytes are copied; an all-zero buffer stops at index 0 and
                // yields one byte.
                while (true) {
                    if (contentlength <= 0) {
                        break;
                    } else if (tempData[contentlength] != 0) {
                        break;
                    }
                    contentlength--;
                }
                byte[] dataaa = new byte[contentlength + 1];
                System.arraycopy(result, 0, dataaa, 0, dataaa.length);
                
                // The success flag is passed as the isModified argument.
                listener.onSuccess(taskId, (byte[]) dataaa, success, lastModified);
            } else {
                listener.onSuccess(taskId, null, success, lastModified);
            }
        } else if (type == DownloadTask.FILE) {
            if (!success) {
                listener.onFailed(taskId, null);
            } else {
                listener.onFailed(taskId, (String)result);
            }
        }

    }

    public synchronized int download2(String url, DownloadListener listener) {
        return download(url, listener,null);
    }
}
