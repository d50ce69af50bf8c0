/*
 * Keeps link navigation inside the same WebView by loading each requested URL into it and
 * returning true.
 */
package cn.syvilor.messenger.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class NewsWebViewClient extends WebViewClient {
   
   final NewsAvtivity activity;
   NewsWebViewClient(final NewsAvtivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
   }
}
