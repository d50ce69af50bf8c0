/*
 * Array adapter for a file browser list. Row i shows names[i] as text, with an icon chosen from
 * the name's extension, or from paths[i] when that path is a directory. The text colour follows
 * night mode. Rows are inflated from the local-file row layout, and a recycled view is reused when
 * the list passes one.
 */
package cn.syvilor.messenger.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;

import java.io.File;
import java.util.List;

final class LocalFileAdapter extends ArrayAdapter {

    final LocalFileActivity activity;

    protected LayoutInflater inflater;

    /**
     * names and paths are parallel lists: the entry at a given index in each describes the same
     * file.
     */
    private List names;

    private List paths;

    private int rowLayout = R.layout.localfile_row;

    public LocalFileAdapter(LocalFileActivity activity, Context context, List names, List paths) {
        // Names go to the base adapter, so the row count comes from the names list.
        super(context, R.layout.localfile_row, names);
        this.activity = activity;
        this.names = names;
        this.paths = paths;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup viewgroup) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(rowLayout, viewgroup, false);
        TextView textView = (TextView) view.findViewById(R.id.localfile_row);
        // Colour is set on every bind because rows are recycled.
        if (CoreControler.nightMode)
            textView.setTextColor(Color.WHITE);
        else
            textView.setTextColor(Color.BLACK);
        
        String s = names.get(position).toString();
        String path = paths.get(position).toString();
        
        File file = new File(path);
        textView.setText(s);
        
        // Checks run in order and the first match wins. Audio suffixes come before the directory
        // test, so a folder named songs.mp3 gets the audio icon. Matching is case-sensitive, so
        // IMG.JPG falls through to the noreading icon.
        if (s.endsWith(".amr") || s.endsWith(".mp3") || s.endsWith(".wma")){
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.amr, 0, 0, 0);
        }
        else if (file.isDirectory())
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.directory, 0, 0, 0);
        else if (s.endsWith(".apk"))
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.apk, 0, 0, 0);
        else if (s.endsWith(".mp4") || s.endsWith(".3gp"))
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.film, 0, 0, 0);
        else if (s.endsWith(".png") || s.endsWith(".jpeg") || s.endsWith(".jpg"))
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image, 0, 0, 0);
        else if (s.endsWith(".txt"))
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.text, 0, 0, 0);
        else
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.noreading, 0, 0, 0);
        
        return view;
    }
}
