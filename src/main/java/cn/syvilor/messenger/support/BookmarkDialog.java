/*
 * Shows a dialog where the user edits a page title and address, and on confirmation checks both
 * and passes the bookmark to the core controller. show inflates the entry layout, fills both
 * fields and keeps them for onClick. onClick reads the stored bookmark titles from preferences and
 * rejects an empty field or a title that is already stored. Otherwise it fills the shared pending
 * bookmark, stamps it with the current time and sends request 14.
 */
package cn.syvilor.messenger.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.Calendar;

/**
 * 收藏网页对话框
 */
public final class BookmarkDialog implements DialogInterface.OnClickListener{
	private EditText titleInput;
	private EditText urlInput;
	private Context context;
	private boolean duplicateFound = false;
	public BookmarkDialog(Context context)
	{
		this.context = context;
	}
	public final void show(Context context, String title, String url)
	{
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		View mView = factory.inflate(R.layout.title, null);
    ((ImageView)mView.findViewById(R.id.title_icon)).setImageResource(R.drawable.pop_icon_mark);
    ((TextView)mView.findViewById(R.id.title)).setText(R.string.web_mark);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(mView); 
    builder.setView(textEntryView);
    // These fields are assigned only here and read by onClick, so show must run before the confirm
    // button can be pressed.
    titleInput = (EditText) textEntryView.findViewById(R.id.mark_title);
    titleInput.setText(title, TextView.BufferType.NORMAL);
    urlInput = (EditText) textEntryView.findViewById(R.id.mark_url);
    urlInput.setText(url, TextView.BufferType.EDITABLE);
    // The visible dialog is built by TitleDialogBuilder from the same entry view; this object
    // handles its positive button, and the negative button only closes it.
    new TitleDialogBuilder(this.context)
		.setTitleWithIcon(CoreControler.instance.getApplicationContext().getString(R.string.save_mark), R.drawable.pop_icon_mark)
		.setView(textEntryView)
		.setPositiveButton(R.string.dialog_str_ensure, this)
		.setNegativeButton(R.string.cancel, null)
		.create().show();
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(titleInput.getText().toString().equals(""))
		{
			Toast.makeText(context, R.string.mark_title_null, Toast.LENGTH_SHORT).show();
			return ;
		}
		else if(urlInput.getText().toString().equals(""))
		{
			Toast.makeText(context, R.string.mark_url_null, Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			// Stored bookmarks are numbered from 1 under the keys title1, title2 and so on, with
			// their count under mark; only titles are compared, so an existing address under a new
			// title is accepted.
			int markCount = CoreControler.appPreferences.getPreferences().getInt("mark", 0);
	    for(int i = 0; i < markCount; i ++)
	    {
	    	String saveTitle = CoreControler.appPreferences.getPreferences().getString("title" + (i + 1), "");
	    	if(saveTitle.equals(titleInput.getText().toString()))
	    	{
	    		duplicateFound = true;
	    		break;
	    	}
	    }
	    if(duplicateFound)
	    {
	    	Toast.makeText(context, R.string.mark_exist, Toast.LENGTH_LONG).show();
	    	return ;
	    }
			Calendar cal = Calendar.getInstance();
			// Fields are joined with hyphens, without zero padding and with the month made
			// one-based, so the third month, fifth day at 9:07 ends in -3-5-9-7.
			String saveDate = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DATE) + "-"
					+ cal.get(Calendar.HOUR_OF_DAY) + "-"
					+ cal.get(Calendar.MINUTE);
			// The pending bookmark is shared controller state, so it is filled completely before
			// sendRequest is called.
			CoreControler.pendingBookmark.setTitle(titleInput.getText().toString());
			CoreControler.pendingBookmark.setUrl(urlInput.getText().toString());
			CoreControler.pendingBookmark.setCreateTime(saveDate);
			CoreControler.instance.sendRequest(14, null);
			Toast.makeText(context, R.string.mark_save_success,
					Toast.LENGTH_LONG).show();
		}
	}
}
