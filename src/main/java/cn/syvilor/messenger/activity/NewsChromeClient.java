/*
 * Mirrors web page load progress in NewsAvtivity's toolbar. While loading, it shows the
 * semi-transparent download bar with a frame animation and a cancel button. At 100 percent, it
 * hides the bar and swaps cancel for refresh. Every progress callback also refreshes the forward
 * button.
 */
package cn.syvilor.messenger.activity;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.syvilor.messenger.R;

final class NewsChromeClient extends WebChromeClient {
   
   final NewsAvtivity activity;
   
   NewsChromeClient(final NewsAvtivity activity) {
      this.activity = activity;
   }
   @Override
   public final void onProgressChanged(WebView view, int newProgress) {
      LinearLayout downBar = (LinearLayout) activity
            .findViewById(R.id.download_bar);
      // Set the alpha value of the background here to make background
      // semi-transparent.
      downBar.getBackground().setAlpha(100); 
      ImageView downloadFrame = (ImageView) activity.findViewById(R.id.downloadFrame);
      // The background is replaced and started on every callback, so the animation restarts from
      // its first frame each time progress changes.
      downloadFrame.setBackgroundResource(R.anim.update_white_frame);
      AnimationDrawable anim = (AnimationDrawable) downloadFrame
            .getBackground();
      anim.start();
      if (newProgress == 100) {
         anim.stop();
         downBar.setVisibility(View.GONE);
         activity.cancelButton.setVisibility(View.GONE);
         activity.refreshButton.setVisibility(View.VISIBLE);
      } else {
         downBar.setVisibility(View.VISIBLE);
         activity.refreshButton.setVisibility(View.GONE);
         activity.cancelButton.setVisibility(View.VISIBLE);
      }
      
      activity.updateForwardButton();
   }
}
