/*
 * AlertDialog builder that installs the search-key filter on every dialog it builds. It can also
 * inflate a custom title bar with an icon and text, colored black in night mode and using the
 * pop_title background otherwise.
 */
package cn.syvilor.messenger.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

public final class TitleDialogBuilder extends AlertDialog.Builder {
	
    private Context aContext;
    private View titleView;
	
	public TitleDialogBuilder(Context context) {
	    // Dialogs are cancelable by default.
	    this(context, true);
	}

	public TitleDialogBuilder(Context context, boolean cancelable) {
		super(context);
		
		aContext = context;
        setCancelable(cancelable);
		
        // Both constructors reach this line, so every built dialog ignores the search key.
        final DialogInterface.OnKeyListener searchKeyListener = new SearchKeyListener(this);
        setOnKeyListener(searchKeyListener);
    
	}

	/**
	 * 加载自定义对话框
	 * @param title 标题内容
	 * @param icon 标题栏图标ID
	 */
	public final AlertDialog.Builder setTitleWithIcon(String title, int icon) {
	    LayoutInflater inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent; setCustomTitle below is what places the view.
	    titleView = inflater.inflate(R.layout.title, null);
	    if(CoreControler.nightMode)
        {
	        titleView.findViewById(R.id.dialog_title_bar).setBackgroundColor(Color.BLACK);
        }else
        {
            titleView.findViewById(R.id.dialog_title_bar).setBackgroundResource(R.drawable.pop_title);  
        }
	    ((ImageView) titleView.findViewById(R.id.title_icon)).setImageResource(icon);
	    ((TextView) titleView.findViewById(R.id.title)).setText(title);
	    
	    return super.setCustomTitle(titleView);
	}
	
	@Override
	public final AlertDialog.Builder setCustomTitle(View customTitle) {
	    // Passes straight through to the base builder, bypassing the night-mode styling in
	    // setTitleWithIcon.
	    return super.setCustomTitle(customTitle);
	}

}
