/*
 * Stop button handler that ends a recording and closes the dialog; before any file exists it does
 * nothing.
 */
package cn.syvilor.messenger.media;

import android.view.View;

final class RecordStopListener implements View.OnClickListener
{
	final VoiceRecorder recorder;

	RecordStopListener(VoiceRecorder recorder)
	{
		this.recorder = recorder;
	}

	public final void onClick(View v)
	{
		if (VoiceRecorder.recordFile != null)
		{
			// After a timeout, ProgressTimerTask has already stopped and released the recorder, so
			// only the flag and the dialog are handled here.
			if (!recorder.timedOut)
			{
				recorder.timer.cancel();
				recorder.mediaRecorder.stop();
				recorder.mediaRecorder.release();
				recorder.clearRecorder();
			}
			recorder.recording = false;
			recorder.dialog.dismiss();
		}
	}
}
