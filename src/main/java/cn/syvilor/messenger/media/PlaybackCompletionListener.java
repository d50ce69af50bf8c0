/*
 * When playback ends, stops and releases the player it was built with and tells the user with a
 * toast.
 */
package cn.syvilor.messenger.media;

import android.media.MediaPlayer;
import android.widget.Toast;

import cn.syvilor.messenger.R;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
	final VoiceRecorder recorder;
	private final MediaPlayer mp;
	 
	PlaybackCompletionListener(VoiceRecorder recorder, MediaPlayer mp)
	{
		this.recorder = recorder;
		this.mp = mp;
	}

	/**
	 * Uses the stored player rather than the callback argument; playRecording gives each player
	 * its own listener.
	 */
	public final void onCompletion(MediaPlayer _mp)
	{
		mp.stop();
		mp.release();
		Toast.makeText(recorder.context, R.string.play_finish, Toast.LENGTH_LONG).show();
	}
}
