/*
 * Bookmark manager screen that lists saved entries and offers delete (menu item 1) and edit (menu
 * item 2). loadBookmarks reads the stored entries into three parallel arrays and copies the count
 * into the static markCount. buildBookmarkList then turns the valid entries into maps for
 * BookMarkAdapter. The chosen bookmark's id reaches other code through the static deletedId and
 * editId before request 15 is sent or the edit dialog opens. After a save, onBookmarkSaved sends
 * request 16 and reloads the list.
 */
package cn.syvilor.messenger.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists bookmarks stored in appPreferences: the count is under "mark", and entries use
 * 1-based keys such as title1, url1 and creattime1.
 */
public class BookMarkActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Returned by getActivityName.
	 */
	public static String ACTIVITY_NAME = "cn.syvilor.messenger.activity.BookMarkActivity";
	ListView bookmarkList;
	private BookMarkAdapter adapter;

	public static String titleTag;
	public static String urlTag;
	public static String editId;
	public static String deletedId;
	
	/**
	 * Position in the list produced by buildBookmarkList, which skips invalid entries, so it may
	 * differ from BOOKMARK_ID - 1; it is not assigned in this class.
	 */
	int selectedIndex = -1;				
	boolean edited = false; 

	/**
	 * Static copy of the last count read; buildBookmarkList loops over this rather than the
	 * arrays' own length.
	 */
	private static int markCount;
	private String[] titles = null;
	private String[] urls = null;
	private String[] createTimes = null;

	void setEdited() {
		this.edited = true;
	}

	/**
	 * Sends request 16, confirms with a toast, then rebuilds the list from preferences.
	 */
	void onBookmarkSaved() {
		CoreControler.instance.sendRequest(16, null);
		Toast.makeText(getApplicationContext(), R.string.mark_edit_success,
				Toast.LENGTH_LONG).show();
		loadBookmarks();
		this.bookmarkList.invalidate();
	}

	protected void onCreate(Bundle icicle) {
		// Set before super.onCreate so that BaseActivity closes other mode-2 activities on the
		// stack.
		this.activityMode = 2;
		super.onCreate(icicle);
		setContentView(R.layout.bookmark_mgr);
		Button backToBrowserButton = (Button) super.findViewById(R.id.backtobrowser);
		backToBrowserButton.setOnClickListener(this);
		loadBookmarks();
		this.bookmarkList.invalidate();
	}

	/**
	 * Every call replaces the adapter and both listeners and re-reads all entries, so it is used
	 * both for first display and for refreshing.
	 */
	final void loadBookmarks() {
		this.bookmarkList = (ListView) findViewById(R.id.bookmark_list);
		this.bookmarkList.setSelector(R.drawable.highlight);
		// This local count shadows the static field until it is copied below. For example, a mark
		// value of 3 reads title1 to title3, url1 to url3 and creattime1 to creattime3 into
		// indices 0 to 2.
		int markCount = CoreControler.appPreferences.getPreferences().getInt("mark", 0);
		titles = new String[markCount];
		urls = new String[markCount];
		createTimes = new String[markCount];
		for (int i = 0; i < markCount; i++) {
			titles[i] = CoreControler.appPreferences.getPreferences().getString("title" + (i + 1),
					null);
			urls[i] = CoreControler.appPreferences.getPreferences().getString("url" + (i + 1), null);
			createTimes[i] = CoreControler.appPreferences.getPreferences().getString("creattime" + (i + 1),
					null);
		}
		// The copy must happen before buildBookmarkList, which iterates over the static count.
		BookMarkActivity.markCount = markCount;
		ArrayList bookmarkDataList = buildBookmarkList();
		this.adapter = new BookMarkAdapter(this, this, bookmarkDataList,
				new String[] { 
					"BOOKMARK_ID", 
					"BOOKMARK_ICON",
					"BOOKMARK_NAME",  
					"BOOKMARK_URL",
					"BOOKMARK_CREATTIME"}, 
					new int[] { 
					R.id.bookmarkid, R.id.bookmark_icon,
					R.id.bookmark_name, R.id.bookmark_url,
					R.id.bookmark_createtime });
		this.bookmarkList.setAdapter(this.adapter);

		this.bookmarkList
				.setOnCreateContextMenuListener(new BookMarkContextMenuListener(this));
		this.bookmarkList.setOnItemClickListener(new BookMarkItemClickListener(this, bookmarkDataList));

	}

	private ArrayList buildBookmarkList() {
		ArrayList<HashMap<Comparable, Object>> bookmarkList = new ArrayList<HashMap<Comparable, Object>>();

		// Entries whose title or URL is null or the literal text "null" are skipped, but
		// BOOKMARK_ID keeps i+1. For example, if only entry 2 is invalid, the list holds ids 1 and
		// 3, and position 1 maps to id 3.
		for (int i = 0; i < markCount; i++) {
			HashMap<Comparable, Object> bookmarkMapItem = new HashMap<Comparable, Object>();
			if (titles[i] == null || urls[i] == null || titles[i].equals("null")
					|| urls[i].equals("null")) {
				continue;
			}
			bookmarkMapItem.put("BOOKMARK_ID", i+1);
			bookmarkMapItem.put("BOOKMARK_ICON", R.drawable.space);
			bookmarkMapItem.put("BOOKMARK_NAME", titles[i]);
			bookmarkMapItem.put("BOOKMARK_URL", urls[i]);
			bookmarkMapItem.put("BOOKMARK_CREATTIME", createTimes[i]);
			bookmarkList.add(bookmarkMapItem);
		}

		return bookmarkList;

	}

	@Override
	public final String getActivityName() {
		return BookMarkActivity.ACTIVITY_NAME;

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtobrowser:
			BookMarkActivity.super.goBack();
			break;
		}

	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Delete: the id comes from a freshly built list at selectedIndex, and loadBookmarks then
		// refreshes the view from preferences.
		case 1:
			ArrayList bookmarkList = buildBookmarkList();
			
			buildBookmarkList().remove(selectedIndex);
			this.adapter.notifyDataSetChanged();
			// deletedId must be set before sendRequest(15).
			deletedId = ((HashMap) bookmarkList.get(selectedIndex)).get("BOOKMARK_ID").toString();

			CoreControler.instance.sendRequest(15, null);
			// reload the list after deleting
			loadBookmarks();
			this.bookmarkList.invalidate();
			break;
		case 2:
			// Edit: title, URL and id are read from the selected entry, and editId is stored for
			// the save path.
			ArrayList dataList = buildBookmarkList();
			String editTitle = ((HashMap) dataList.get(selectedIndex)).get("BOOKMARK_NAME").toString();
			String editURL = ((HashMap) dataList.get(selectedIndex)).get("BOOKMARK_URL").toString();
			editId = ((HashMap) dataList.get(selectedIndex)).get("BOOKMARK_ID").toString();
			
			LayoutInflater li = LayoutInflater.from(this);
			View DailogView = (View) li.inflate(
					R.layout.alert_dialog_text_entry, null);
			View title = (View) li.inflate(R.layout.title, null);
			ImageView icon = (ImageView) title.findViewById(R.id.title_icon);
			icon.setImageResource(R.drawable.pop_icon_mark);
			TextView text = (TextView) title.findViewById(R.id.title);
			text.setText(R.string.edit_bookmark);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCustomTitle(title);
			builder.setView(DailogView);

			EditText markTitleTag = (EditText) DailogView
					.findViewById(R.id.mark_title);
			markTitleTag.setText(editTitle, TextView.BufferType.NORMAL);
			EditText markURLTag = (EditText) DailogView
					.findViewById(R.id.mark_url);
			markURLTag.setText(editURL, TextView.BufferType.EDITABLE);

			// The save listener receives both the edit fields and the original title and URL.
			builder.setPositiveButton(R.string.dialog_str_ensure,
					new BookMarkSaveClickListener(this, markTitleTag, editTitle,
							markURLTag, editURL));
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new BookMarkEmptyClickListener(this));
			builder.show();
			break;
		}
		// Returns true for every item id, including ones neither case handles.
		return true;
	}

}
