/*
 * Web view client for the info screen that recolours page text after each load and routes clicked
 * links. Links starting with 'weibo4msn' go to an external view intent, and the parent
 * MainActivity switches to tab 1. 'wtai' links open the dialer. All other links load in the same
 * view through WebInfoActivity.loadUrl, after empty proxy credentials are set when a proxy host is
 * configured.
 */
package cn.syvilor.messenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.syvilor.messenger.control.CoreControler;

/**
 * WebViewClient
 */
final class WebInfoViewClient extends WebViewClient {
    /**
     * 构造函数
     */
    WebInfoViewClient(WebInfoActivity webInfoActivity) {
    	this.activity = webInfoActivity;
    }

    /**
     * 网页加载完成
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        // The injected script sets the body text colour to gray in night mode and black otherwise,
        // once the page has finished and its body exists.
        if (CoreControler.nightMode) {
            view.loadUrl("javascript:function loadcss(){document.body.style.color=\"gray\";}; loadcss();"); //$NON-NLS-1$
        } else {
            view.loadUrl("javascript:function loadcss(){document.body.style.color=\"black\";}; loadcss();"); //$NON-NLS-1$
        }
        super.onPageFinished(view, url);
    }

    /**
     * 页面加载事件处理
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("weibo4msn")) { //$NON-NLS-1$
            // The following cast requires this activity to be hosted inside a MainActivity.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); //$NON-NLS-1$
            ((MainActivity) activity.getParent()).selectTab(1);
        } else if (url.startsWith("wtai")) { //$NON-NLS-1$
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url.replaceAll("wtai://wp/mc;", ""))); //$NON-NLS-1$ //$NON-NLS-2$
            activity.startActivity(intent);
        } else {
            // A null or empty proxy host skips the credential call.
            if ((CoreControler.getNetworkMonitor().getProxyHost() != null) && !("".equals(CoreControler.getNetworkMonitor().getProxyHost()))) { //$NON-NLS-1$
                view.setHttpAuthUsernamePassword(CoreControler.getNetworkMonitor().getProxyHost(), "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
            }
            WebInfoActivity.loadUrl(view, url);
        }
        // Returning true tells the WebView that the URL was handled here, so it does not load the
        // URL by itself.
        return true;
    }
    
    final WebInfoActivity activity;

}
