/*
 * Landscape photo capture screen built on CameraPreview. The shutter button, the camera key or the
 * D-pad centre calls takePicture and swaps the start button for the result controls. Complete
 * returns the photo's path and size with result code 2, again deletes the photo and restarts the
 * preview, and cancel or Back deletes it and returns result code 4. The camera is released on both
 * exits and again in onPause.
 */
package cn.syvilor.messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.media.CameraPreview;
import cn.syvilor.messenger.support.DebugLog;

public class ConversationCameraActivity extends Activity implements View.OnClickListener {

	private CameraPreview player;
	
	private SurfaceView preview = null;
	private Button startButton = null;
	
	private Button completeButton = null;
	private Button cancelButton = null;
	private Button againButton = null;
	
	private LinearLayout resultLayout = null;
	
	/**
	 * Gates the complete button and is reset to true after each press.
	 */
	private boolean completeEnabled = true;
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.camera_photo_start :
			player.takePicture();
			startButton.setVisibility(View.GONE);
			resultLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.camera_new_complete :
			// Nothing is returned until takePicture has produced photoFile; size is the file
			// length in bytes, carried as a long extra.
			if(this.completeEnabled && player.photoFile != null) {
				Intent intent = new Intent();
				intent.putExtra("path", player.photoFile.getPath());
				intent.putExtra("size", player.photoFile.length());
				this.setResult(2, intent);
				player.release();
				this.finish();
			}
			this.completeEnabled = true;
			break;
		case R.id.camera_new_again :
			if(player.photoFile != null) {
				player.photoFile.delete();
			}
			player.restartPreview();
			startButton.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
			break;
		case R.id.camera_new_cancel :
			// Reuses the Back branch of onKeyDown, which deletes any photo, releases the camera
			// and sets result code 4.
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// The default Back handling finishes only on the key's release, which no button sends.
			this.finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.setContentView(R.layout.camera_photo_new);
		

		startButton = (Button) this.findViewById(R.id.camera_photo_start);
		startButton.setOnClickListener(this);
		
		completeButton = (Button) this.findViewById(R.id.camera_new_complete);
		completeButton.setOnClickListener(this);
		
		againButton = (Button) this.findViewById(R.id.camera_new_again);
		againButton.setOnClickListener(this);
		
		cancelButton = (Button) this.findViewById(R.id.camera_new_cancel);
		cancelButton.setOnClickListener(this);
		
		resultLayout = (LinearLayout) this.findViewById(R.id.camera_new_linear);
		preview = (SurfaceView) this.findViewById(R.id.camera_new_surfaceView);
		try {
			// If the camera cannot be opened, the error is logged and the activity closes without
			// a preview.
			player = new CameraPreview(preview, this);
		} catch(Exception ex) {
			DebugLog.logError("Camera occupied");
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK :
			// Back discards the photo and releases the camera before super.onKeyDown lets the
			// system handle the key.
			if(this.player.photoFile != null) {
				player.photoFile.delete();
			}
			player.release();
			setResult(4, new Intent());
			break;
		// The camera key and D-pad centre show the three result buttons one by one, whereas the
		// on-screen start button shows resultLayout instead.
		case KeyEvent.KEYCODE_CAMERA :
			player.takePicture();
			startButton.setVisibility(View.GONE);
			completeButton.setVisibility(View.VISIBLE);
			againButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER :
			player.takePicture();
			startButton.setVisibility(View.GONE);
			completeButton.setVisibility(View.VISIBLE);
			againButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// Every key, handled above or not, still goes to the default handler, whose return value
		// is passed on.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released whenever the screen leaves the foreground.
		player.release();
	}
}
