/*
 * Completion hook through which a finished task reports its result, type and outcome.
 */
package cn.syvilor.messenger.download;

public interface DownloadCallback {

    public void onFinished(int taskId, Object result, int type,
                           boolean success, String lastModified);
}
