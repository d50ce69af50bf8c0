/*
 * Runs a modal recording dialog whose start, stop and cancel listeners share this object's
 * package-private state: the MediaRecorder, its Timer, the dialog, the progress bar and the
 * recording and timedOut flags. A start writes AMR-NB microphone audio to a temporary file in the
 * storage directory. ProgressTimerTask ends the recording after 14 seconds, or the stop or cancel
 * listener ends it sooner, and cancel also deletes the file. The class also plays a file back,
 * builds an intent to open a file in LocalFileActivity, and deletes a file.
 */
package cn.syvilor.messenger.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.activity.LocalFileActivity;
import cn.syvilor.messenger.control.CoreControler;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

public final class VoiceRecorder
{
	AlertDialog dialog;
	ProgressBar progressBar;

	MediaRecorder mediaRecorder;
	Context context;
	File saveDir;
	/**
	 * This is static, so it outlives the instance; each new dialog starts it at null.
	 */
	public static File recordFile;
	
	/**
	 * Set by the start listener and cancelled by whichever of the task, stop or cancel ends the
	 * recording.
	 */
	Timer timer;
	/**
	 * timedOut is true once ProgressTimerTask has stopped the recorder; recording prevents a
	 * second start while one is running.
	 */
	boolean timedOut = false;
	boolean recording = false;
	
	/**
	 * Second-of-minute values from 0 to 59, shared with ProgressTimerTask to measure elapsed time.
	 */
	static int startSecond;
	static int currentSecond;
	
	public VoiceRecorder(Context context)
	{
		this.context = context;
	}

	void markTimedOut(){ timedOut = true; }
	
	void clearRecorder(){ mediaRecorder = null; }

	/**
	 * Also sets saveDir, which startRecording needs, so this check must pass before each start.
	 */
	boolean checkStorage()
	{
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			saveDir = CoreControler.instance.getStorageDir(0);
			return true;
		} else {
			Toast.makeText(context, R.string.check_sd, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	void startRecording()
	{
		try
		{
			// Clears the bar and the timeout flag left by an earlier recording in the same dialog.
			progressBar.setProgress(0);
			timedOut = false;
			recordFile = File.createTempFile("recorder_", ".amr", saveDir);
			mediaRecorder = new MediaRecorder();
			// MediaRecorder requires this order: source, output format, encoder, output file, then
			// prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Nothing records: the start listener sets no timer, stop does nothing and cancel closes.
			if (mediaRecorder != null)
				mediaRecorder.release();
			clearRecorder();
			if (recordFile != null)
				recordFile.delete();
			recordFile = null;
			recording = false;
		}
	}
	
	/**
	 * With no file yet, nothing was recorded and only the dialog is closed; otherwise a running
	 * recording is stopped and its file deleted.
	 */
	void cancelRecording()
	{
		if (recordFile != null)
		{
			// After a timeout, ProgressTimerTask has already stopped the recorder, released it and
			// nulled mediaRecorder, so the stop is skipped.
			if (!timedOut)
			{
				timer.cancel();
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder = null;
			}
			recordFile.delete();
		}
		else
			dialog.dismiss();
	}

	public final void showDialog()
	{
		// Stop and cancel read a null file as nothing recorded yet.
		recordFile = null;
		LayoutInflater lInflater = LayoutInflater.from(context);

		View dialogLayout = lInflater.inflate(R.layout.dialog, null);

		//标题布局
		View titleView = lInflater.inflate(R.layout.title, null);
		((ImageView) titleView.findViewById(R.id.title_icon)).setImageResource(R.drawable.flip);
		((TextView) titleView.findViewById(R.id.title)).setText(R.string.mediarecord);

		// Only the dialog's buttons close it, so a recording is always stopped or cancelled first.
		dialog = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setCustomTitle(titleView)
				.setView(dialogLayout)
				.create();

		progressBar = ((ProgressBar) dialogLayout.findViewById(R.id.proBar));
		progressBar.setMax(100);
		progressBar.setProgress(0);

		///开始录音
		((Button) dialogLayout.findViewById(R.id.Button04)).setOnClickListener(new RecordStartListener(this));
		///停止录音
		((Button) dialogLayout.findViewById(R.id.Button03)).setOnClickListener(new RecordStopListener(this));
		///取消录音
		((Button)dialogLayout.findViewById(R.id.Button02)).setOnClickListener(new RecordCancelListener(this));
		
		// The context must implement DialogInterface.OnDismissListener, or this cast throws.
		dialog.setOnDismissListener((DialogInterface.OnDismissListener)context);

		dialog.show();
	}
	
	public final void playRecording(String file)
	{
		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setDataSource(file);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare();
			mp.start();
			// The listener releases this player when playback ends; errors from the steps above
			// are only printed.
			mp.setOnCompletionListener(new PlaybackCompletionListener(this, mp));
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
    public final Intent createOpenIntent(String path)
    {
    	Intent i = new Intent();
    	Bundle b = new Bundle();
    	// LocalFileActivity receives the path under the 'filename' extra.
    	b.putString("filename", path);
    	i.putExtras(b);
    	i.setClass(context, LocalFileActivity.class);
    	return i;
    }
	
	public final void deleteFile(String file)
	{
		File f = new File(file);
		// Either toast shows its message followed by the full path.
		if(f.delete())
			Toast.makeText(context, context.getString(R.string.conv_deleted) + file, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, context.getString(R.string.del_failure) + file, Toast.LENGTH_LONG).show();
	}


}
