/*
 * Start button handler: checks that external storage is mounted and closes the dialog if it is
 * not, then begins a single recording and schedules a ProgressTimerTask for it.
 */
package cn.syvilor.messenger.media;

import android.view.View;

import java.util.Calendar;
import java.util.Timer;

final class RecordStartListener implements View.OnClickListener
{
	final VoiceRecorder recorder;

	RecordStartListener(VoiceRecorder recorder)
	{
		this.recorder = recorder;
	}

	public final void onClick(View v)
	{
		if(recorder.checkStorage())
		{
			///重复点击“录音”时，不再生成新的录音任务
			if(!recorder.recording){
				recorder.recording = true;
				// Recorded before startRecording, so ProgressTimerTask measures the limit from
				// this second.
				VoiceRecorder.startSecond = Calendar.getInstance().get(Calendar.SECOND);
				
				recorder.startRecording();
				// startRecording clears recording when it fails, so no timer is scheduled for a
				// recorder that never started.
				if (!recorder.recording)
					return;
				
				ProgressTimerTask ptt = new ProgressTimerTask(recorder);
				recorder.timer = new Timer();
				// The first tick comes one second after the start, then one every second.
				recorder.timer.schedule(ptt, 1000L, 1000L);
			}
		}else
			recorder.dialog.dismiss();
	}
}
