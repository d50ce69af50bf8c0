/*
 * Download callback for a web view. It ignores the user agent, disposition, MIME type and length,
 * and sends the URL out as an ACTION_VIEW intent.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * Hands a link the web view cannot show to whatever app views its URL.
 */
final class WebDownloadListener implements DownloadListener {
    final WebInfoActivity activity;

    WebDownloadListener(WebInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        // If no installed app handles the parsed URI, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
