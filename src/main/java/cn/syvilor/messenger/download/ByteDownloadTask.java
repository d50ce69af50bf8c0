/*
 * Byte-array download task: the manager sizes the array before any thread starts, and fetch copies
 * each part's bytes into it at that part's offset.
 */
package cn.syvilor.messenger.download;

public final class ByteDownloadTask extends DownloadTask {
    private byte[] data;

    protected ByteDownloadTask(String url, int taskId, DownloadCallback cb, String lastModified) {
        super(url, taskId, cb, DownloadTask.BYTE, lastModified);
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}
