/*
 * Handles taps in the news options dialog. It first echoes the chosen label as a toast. Option 0
 * then opens a bookmark dialog for the web view's current page, and option 1 opens the bookmark
 * list activity.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import cn.syvilor.messenger.support.BookmarkDialog;

/**
 * 选项单击事件
 */
final class NewsOptionClickListener implements DialogInterface.OnClickListener {
	/**
	 * 创建新闻选项 所需数据源字符串数组
	 */
	private final String[] items;

	/**
	 * 构造函数
	 * 
	 * @param activity 新闻选项窗体
	 * @param items 选项字符串数组
	 */
	NewsOptionClickListener(final NewsAvtivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

	/**
	 * 新闻选项监听
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is used as an index into items, so items must have an entry for every row the
		// dialog shows.
		Toast.makeText(activity.getApplicationContext(), items[which] + "", 1000).show();
		switch (which) {
		case 0:
			// 提取Title and URL
            final String title = activity.webView.getTitle();
            // getOriginalUrl gives the URL the web view first requested, before any redirects, so
            // the bookmark keeps the entry address.
            final String url = activity.webView.getOriginalUrl();
            // 弹出添加书签视窗
            (new BookmarkDialog(activity)).show(activity, title, url);
            break;
		case 1:
			// Option 1 only opens the bookmark list; nothing is added.
			Intent intent = new Intent(activity, BookMarkActivity.class);
			activity.startActivity(intent);
			break;
		}
	}
	
	final NewsAvtivity activity;

}
