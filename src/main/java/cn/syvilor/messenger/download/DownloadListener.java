/*
 * Receiver a download caller supplies; the manager forwards each finished task's outcome to it by
 * id.
 */
package cn.syvilor.messenger.download;

public interface DownloadListener {
    public void onSuccess(int taskId, byte[] data, boolean isModified,
                          String lastModified);
    public void onFailed(int taskId, String erroCode);
}
