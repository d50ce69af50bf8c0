/*
 * Timer task, run once a second during a recording, that advances the dialog's progress bar. Once
 * the recording reaches its limit, it stops and releases the recorder and cancels its own timer.
 */
package cn.syvilor.messenger.media;

import java.util.Calendar;
import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask
{
	final VoiceRecorder recorder;

	ProgressTimerTask(VoiceRecorder recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public final void run()
	{
		VoiceRecorder.currentSecond = Calendar.getInstance().get(Calendar.SECOND);
		///录音满14秒时自动停止，秒数跨过整分钟时也按差值计算
		if ((VoiceRecorder.currentSecond - VoiceRecorder.startSecond + 60) % 60 >= 14)
		{
			// timedOut tells the stop and cancel paths that the recorder is already gone.
			recorder.markTimedOut();
			recorder.recording = false;
			recorder.mediaRecorder.stop();
			recorder.mediaRecorder.release();
			recorder.clearRecorder();
			recorder.timer.cancel();
		}
		else
		{
			// Each tick adds 8 toward the maximum of 100 set in showDialog.
			recorder.progressBar.setProgress(recorder.progressBar.getProgress() + 8);
		}
	}
}
