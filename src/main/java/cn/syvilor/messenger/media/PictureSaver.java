/*
 * Camera callback that decodes a captured JPEG into the shared CoreControler.avatarBitmap, then
 * writes that bitmap to a new temporary file in the preview's saveDir and stores the file in
 * photoFile.
 */
package cn.syvilor.messenger.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import cn.syvilor.messenger.control.CoreControler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class PictureSaver implements Camera.PictureCallback
{
	final CameraPreview cp;

	PictureSaver(CameraPreview cp)
	{
		this.cp = cp;
	}

	public final void onPictureTaken(byte[] data, Camera camera)
	{
		// The previous shared bitmap is recycled before it is replaced, freeing its pixels.
		if (CoreControler.avatarBitmap != null)
			CoreControler.avatarBitmap.recycle();
		
		CoreControler.avatarBitmap = BitmapFactory.decodeByteArray(data, 0 ,data.length);
		try
		{
			// Each capture gets a fresh, uniquely named file; the image is re-encoded at JPEG
			// quality 80 rather than saved as the received bytes. Failures are only printed.
			cp.photoFile = File.createTempFile("camera", ".jpg", cp.saveDir);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cp.photoFile));
			CoreControler.avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
