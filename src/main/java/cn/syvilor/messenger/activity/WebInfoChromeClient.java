/*
 * Drives the load indicator of WebInfoActivity from WebView progress callbacks. Each callback
 * restyles the download bar, restarts its frame animation and reapplies the night or day text
 * color through injected JavaScript, then chooses whether the bar and cancel button or the refresh
 * button show, and lets the activity update its navigation buttons.
 */
package cn.syvilor.messenger.activity;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

final class WebInfoChromeClient extends WebChromeClient {
    final WebInfoActivity activity;

    WebInfoChromeClient(WebInfoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.download_bar);
        // Alpha runs from 0 to 255, so 100 leaves the bar background about 40% opaque.
        linearLayout.getBackground().setAlpha(100);
        ImageView imageView = (ImageView) activity.findViewById(R.id.downloadFrame);
        imageView.setBackgroundResource(R.anim.update_white_frame);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
        // The script runs on every progress step, not only at the end, so the color is set again
        // as the page fills in.
        if (CoreControler.nightMode) {
            activity.webView.loadUrl("javascript:function loadcss(){document.body.style.color=\"gray\";}; loadcss();");
        } else {
            activity.webView.loadUrl("javascript:function loadcss(){document.body.style.color=\"black\";}; loadcss();");
        }
        // Below 80 the load counts as running: at 50 the bar and cancel show; from 80 up, 80
        // included, the animation stops and refresh replaces cancel.
        if (newProgress < 80) {
            linearLayout.setVisibility(View.VISIBLE);
            activity.refreshButton.setVisibility(View.GONE);
            activity.cancelButton.setVisibility(View.VISIBLE);
        } else {
            animationDrawable.stop();
            linearLayout.setVisibility(View.GONE);
            activity.cancelButton.setVisibility(View.GONE);
            activity.refreshButton.setVisibility(View.VISIBLE);
        }
        activity.updateNavButtons();
    }
}
