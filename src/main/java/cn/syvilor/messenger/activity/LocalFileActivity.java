/*
 * Lets the user browse folders under a storage root and, unless the "flag" extra is set, copy the
 * file named by the "filename" extra into the shown folder as an .amr file under a typed name.
 * onCreate resolves the root, wires the views and lists the root. Tapping the back image walks up
 * one level through showFolder, and the save button copies the file, deletes the source and
 * leaves. The text of pathView serves as the current folder: both the back and save handlers read
 * it rather than currentPath. onReady2 and onNotReady switch between a black night look and the
 * normal background.
 */
package cn.syvilor.messenger.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalFileActivity extends BaseActivity implements View.OnClickListener {
  TextView pathView; 
  EditText fileNameInput;
  Button saveButton;
  TextView hintView;
  Dialog warnDialog;
  /**
   * Full paths of the shown entries, in the same order as the names passed to the adapter, so a
   * row index maps to its path.
   */
  List pathList = null;
  ListView fileList;
  private String rootPath;
  private String currentPath;
  /**
   * Set from the "flag" intent extra; when true the name field, save button and hint stay hidden,
   * even after navigating back.
   */
  private boolean readOnly = false;

  // Shows the given path with an empty list and hides the save controls.
  void showEmptyFolder(String path) {
    pathView.setText(path);
    pathList = new ArrayList();
    ArrayAdapter adapter = new ArrayAdapter(this, R.layout.localfile_row, pathList);
    fileList.setAdapter(adapter);
    fileNameInput.setVisibility(View.GONE);
    saveButton.setVisibility(View.GONE);
    hintView.setVisibility(View.GONE);
  }

  /**
   * Lists the direct children of path, files and folders alike, in whatever order listFiles
   * returns. If path is not a readable folder, listFiles returns null and an empty list is shown.
   * Control visibility is left unchanged.
   */
  final void showFolder(String path) {
    pathView.setText(path);
    List nameList = new ArrayList();
    pathList = new ArrayList();
    File dir = new File(path);
    File[] files = dir.listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        File f = files[i];
        nameList.add(f.getName());
        pathList.add(f.getPath());
      }
    }
    LocalFileAdapter adapter = new LocalFileAdapter(this, this, nameList, pathList);
    fileList.setAdapter(adapter);
  }
  
  @Override
  public final void onReady2() {
    super.onReady2();
    // Night styling sets a black background, white path text and a visible night cover; onNotReady
    // reverses each of these three changes.
    findViewById(R.id.filebrowser_bg).setBackgroundColor(Color.BLACK);
    ((TextView)findViewById(R.id.mPath)).setTextColor(Color.WHITE);
    findViewById(R.id.nightcover_file).setVisibility(View.VISIBLE);
  }
  
  @Override
  public final void onNotReady() {
    super.onNotReady();
    findViewById(R.id.filebrowser_bg).setBackgroundResource(R.drawable.contacts_background);
    ((TextView)findViewById(R.id.mPath)).setTextColor(Color.BLACK);
    findViewById(R.id.nightcover_file).setVisibility(View.GONE);
  }

  @Override
  public final String getActivityName() {
    return "cn.syvilor.messenger.activity.LocalFileActivity";
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.file_back: {
        String path = pathView.getText().toString();
        // At the root the back button does nothing, so navigation never goes above rootPath; the
        // check is exact string equality with the absolute root path.
        if (!path.equals(rootPath)) {
          int i = path.lastIndexOf("/");
          // Cuts at the last slash, so /sdcard/voice gives /sdcard. When the only slash is at
          // index 0, as in /sdcard, keeping that slash gives / instead of an empty string.
          if (i != 0) {
            currentPath = path.substring(0, i);
          } else {
            currentPath = path.substring(0, i+1);
          }
          showFolder(currentPath);
          // Restores the save controls, which showEmptyFolder hides, unless the screen is
          // read-only.
          if (!readOnly) {
            fileNameInput.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
          }
        }
      }
      break;
      case R.id.savebtn: {
        // Copy the given file into the current folder under the entered name, then delete the original.
        String fp= (String)getIntent().getExtras().get("filename");
        String fn = fileNameInput.getText().toString();
        // The target is the shown folder plus the entered name plus .amr, so folder /sdcard/voice
        // and name memo give /sdcard/voice/memo.amr; an empty name gives /sdcard/voice/.amr.
        StringBuffer sb = new StringBuffer(pathView.getText()).append("/").append(fn).append(".amr");
        FileInputStream fis = null;
        FileOutputStream firstFos = null;
        FileOutputStream fos = null;
        try {
          fis = new FileInputStream(new File(fp));
          File outputText = new File(sb.toString());
          if (!outputText.exists()) {
            outputText.createNewFile();
          }
          firstFos = new FileOutputStream(outputText);
          fos = new FileOutputStream(outputText);
          byte[] buf = new byte[1024];
          int i = 0;
          // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
          while ((i = fis.read(buf)) > 0) {
            fos.write(buf, 0, i);
          }
          fis.close();
          firstFos.close();
          fos.close();
          // The source is deleted only after the copy loop ends. On an IOException it stays, the
          // partial copy is removed and the screen stays open with a warning.
          new File(fp).delete();
        } catch (IOException e) {
          e.printStackTrace();
          // firstFos is non-null only once the target has been opened for writing, so the target
          // is deleted only when the attempt got that far.
          if (firstFos != null) new File(sb.toString()).delete();
          showToast(this, getString(R.string.save_voice_fail));
          return;
        } finally {
          // Closes whatever is still open; on the success path the streams were already closed
          // above, so these calls repeat those closes.
          try {
            if (fis != null) fis.close();
            if (firstFos != null) firstFos.close();
            if (fos != null) fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        // Reached only after a successful copy, because the catch block returns early.
        goBack();
      }
      break;
      default:
      break;
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    activityMode = 3;
    super.onCreate(savedInstanceState);

    setContentView(R.layout.localfile);
    
    // The browse root is the directory CoreControler returns for 1; the back button stops here.
    rootPath = CoreControler.instance.getStorageDir(1).getAbsolutePath();
    
    pathView = (TextView) findViewById(R.id.mPath);
    
    fileNameInput = (EditText) findViewById(R.id.savefile);
    saveButton = (Button) findViewById(R.id.savebtn);
    saveButton.setOnClickListener(this);
    hintView = (TextView) findViewById(R.id.tv001);
    
    fileList = (ListView) findViewById(R.id.locallist);
    fileList.setOnItemClickListener(new LocalFileItemClickListener(this));
    
    readOnly = getIntent().getBooleanExtra("flag", false);
    if (readOnly) {
    	fileNameInput.setVisibility(View.GONE);
    	saveButton.setVisibility(View.GONE);
    	hintView.setVisibility(View.GONE);
    }
    
    showFolder(rootPath);
    ((ImageView)findViewById(R.id.file_back)).setOnClickListener(this);
    
    warnDialog = new TitleDialogBuilder(this).
        setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about).
        setMessage(R.string.send_file_warn).
        setPositiveButton(R.string.dialog_str_ensure, null).
        create();
  }
}
