/*
 * Shared state for one download: the url, id and callback set at creation, the If-Modified-Since
 * value to send, and the fields fetch fills in (modified and lastModified). The create factories
 * build a ByteDownloadTask, and the constructor stores type BYTE whatever type argument a subclass
 * passes.
 */
package cn.syvilor.messenger.download;

public abstract class DownloadTask {
    public final static int FILE = 0;
    public final static int BYTE = 1;

    protected String url;
    public int taskId;
    protected DownloadCallback callback;

    protected int type;

    /**
     * Parts still running; each DownloadThread decrements it after its fetch.
     */
    public volatile int pendingParts;

    public boolean modified;
    public String lastModified;
    public String ifModifiedSince;

    public static DownloadTask create(String url, int taskId, DownloadCallback cb) {
        return create(url, taskId, cb, null);
    }

    public static DownloadTask create(String url, int taskId, DownloadCallback cb, String lastModified) {
        return new ByteDownloadTask(url, taskId, cb, lastModified);
    }

    protected DownloadTask(String url, int taskId, DownloadCallback cb, int type, String lastModified) {
        this.url = url;
        this.taskId = taskId;
        this.callback = cb;
        this.type = DownloadTask.BYTE;
        this.modified = true;
        this.ifModifiedSince = lastModified;
    }

    public final int getType() {
        return type;
    }

    public final DownloadCallback getCallback() {
        return callback;
    }

    public final String getUrl() {
        return url;
    }
}
