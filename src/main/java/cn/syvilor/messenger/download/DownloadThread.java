/*
 * Fetches one part of a task on its own thread and reports completion to the task's callback. run
 * builds the request headers, calls HttpFetcher.fetch for the byte range start to end, and then
 * decrements the task's pendingParts.
 */
package cn.syvilor.messenger.download;

import android.util.Log;

import java.util.Hashtable;

public final class DownloadThread extends Thread {
    public int start;
    public int end;
    private DownloadTask task;
    /**
     * When false, no Range header is sent and the thread reports as soon as its own fetch ends.
     */
    public boolean ranged;

    public DownloadThread(DownloadTask task, int part, int start, int end) {
        this(task, part, start, end, true);
    }

    public DownloadThread(DownloadTask task, int part, int start, int end, boolean ranged) {
        Log.v("download", "part=" + part + ",start=" + start + ",end=" + end);
        this.task = task;
        this.start = start;
        this.end = end;
        this.ranged = ranged;
    }

    @Override
    public final void run() {
        Hashtable header = new Hashtable();
        if (this.ranged) {
            header.put("Range", "bytes=" + start + "-" + end);
        }
        header.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.6; en-us; sdk Build/Donut) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
        header.put("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        header.put("Accept-Language", "zh-cn,zh;q=0.5");
        header.put("Accept-Charset", "utf-8, iso-8859-1, utf-16, *;q=0.7");

        // The stored value is skipped when null, empty or the literal "default", so no conditional
        // request is made for such tasks.
        if (this.task.ifModifiedSince != null && !"".equals(this.task.ifModifiedSince) && !"default".equals(this.task.ifModifiedSince)) {
            header.put("If-Modified-Since", this.task.ifModifiedSince);
        }

        HttpFetcher httpFetcher = new HttpFetcher();
        boolean fetched = HttpFetcher.fetch(this.task.getUrl(), header, DownloadManager.debug, this.task, start, end) == 0;
        this.task.pendingParts--;
        // Once any part has seen a 304, every finishing thread reports failure, as does a part
        // whose attempts all failed.
        if (!this.task.modified || !fetched) {
            this.task.getCallback().
                    onFinished(this.task.taskId, null, this.task.getType(), false, this.task.lastModified);
        } else if (!ranged || this.task.pendingParts == 0) {
            Object result = null;
            // FILE tasks report their url string, BYTE tasks the untrimmed shared buffer.
            switch (task.getType()) {
                case DownloadTask.FILE:
                    result = ((FileDownloadTask)task).getUrl();
                    break;
                case DownloadTask.BYTE:
                    result = ((ByteDownloadTask)task).getData();
                    break;
            }
            this.task.getCallback().
                    onFinished(this.task.taskId, result, this.task.getType(), true, this.task.lastModified);
            
            
        }
    }
}
