/*
 * Cancel button handler: ends recording, lets cancelRecording stop the recorder and delete any
 * file, then closes the dialog and confirms with a toast.
 */
package cn.syvilor.messenger.media;

import android.view.View;
import android.widget.Toast;

import cn.syvilor.messenger.R;

final class RecordCancelListener implements View.OnClickListener
{
	final VoiceRecorder recorder;

	RecordCancelListener(VoiceRecorder recorder)
	{
		this.recorder = recorder;
	}

	public final void onClick(View v)
	{
		recorder.recording = false;
		recorder.cancelRecording();
		recorder.dialog.dismiss();
		Toast.makeText(recorder.context, R.string.have_cancel, Toast.LENGTH_LONG).show();
	}
}
