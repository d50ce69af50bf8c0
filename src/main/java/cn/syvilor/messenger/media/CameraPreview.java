/*
 * Binds a Camera to a SurfaceView's holder through the surface callbacks. The camera is opened
 * when the surface is created, configured and started once the surface size is known, and released
 * when the surface goes away. takePicture hands the captured JPEG data to PictureSaver, which
 * writes it under saveDir and records the file in photoFile.
 */
package cn.syvilor.messenger.media;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.syvilor.messenger.control.CoreControler;

import java.io.File;
import java.io.IOException;

public final class CameraPreview implements SurfaceHolder.Callback
{
	private Camera camera = null;
	private SurfaceHolder holder = null;
	File saveDir = null;

	public File photoFile = null;
	
	private Activity activity = null;
	
	public CameraPreview(SurfaceView surfaceView, Activity activity)
	{
		this.activity = activity;
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		saveDir = CoreControler.instance.getStorageDir(0);
	}
	
	/**
	 * Created with the instance, so every capture reuses one saver that writes back into this
	 * object's photoFile.
	 */
	private Camera.PictureCallback pictureCallback  = new PictureSaver(this);
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		// Runs after surfaceCreated; if opening failed, camera is null and nothing is configured.
		// The raw string keys are all applied in one setParameters call before the preview starts.
		if (camera != null)
		{
			Camera.Parameters params = camera.getParameters();
			
			/* 设置报存文件格式为jpg */
			params.setPictureFormat(PixelFormat.JPEG);
			
			/* 设置flash模式*/
			params.set("flash-value", 2);
			
			/* 设置摄像头拍摄时的相机方向*/
			params.set("orientation", "landscape");
			
			/* 设置flash开关模式*/
			params.set("flash-mode", "off");
			
			/* 设置图片质量*/
			params.set("jpeg-quality", 70);
			camera.setParameters(params);
			camera.startPreview();
		}
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder)
	{
		if(camera == null)
		{
			try
			{
				/* 生成camera*/
				camera = Camera.open();
			}
			catch (Exception e)
			{
				// Without a camera there is nothing to preview, so the hosting activity is closed.
				activity.finish();
				return;
			}
		}
		try
		{
			camera.setPreviewDisplay(this.holder);
		}
		catch (IOException exception)
		{
			// If the preview cannot attach to the surface, the camera is released at once, leaving
			// camera null so later calls do nothing.
			release();
			exception.printStackTrace();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		release();
	}

	public final void takePicture()
	{
		if (camera != null) {
			camera.takePicture(null, null, pictureCallback );
		}
	}
	
	/**
	 * Used after a capture, which ends the preview; the same settings except orientation are
	 * applied again before the preview restarts.
	 */
	public final void restartPreview()
	{
		if (camera != null)
		{
			/* 重启预览*/
			camera.stopPreview();
				
			/* 重新设置Camera的参数*/
			Camera.Parameters param = camera.getParameters();
			param.setPictureFormat(PixelFormat.JPEG);
			param.set("flash-value", 2);
			param.set("flash-mode", "off");
			param.set("jpeg-quality", 70);
			camera.setParameters(param);
			camera.startPreview();
		}
	}
	
	public final void release()
	{
		// Nulling the field lets a later surfaceCreated open the camera again, and meanwhile turns
		// takePicture and restartPreview into no-ops.
		if(camera!=null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

}
