/*
 * Makes new avatar bitmaps from a given one by scaling it, masking it to a circle or removing its
 * colour. The source bitmap is only read, never drawn on.
 */
package cn.syvilor.messenger.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Avatar bitmaps: scaled up, rounded or grayed. Each returns a new bitmap; null gives null.
 */
public final class BitmapTools {
	/** Edge length of the large avatar. */
	private static final int BIG_AVATAR_SIZE = 96;

	public static Bitmap createBigAvatar(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		// Scales to 96 by 96 with filtering, so a bitmap that is not square is stretched rather
		// than cropped.
		return Bitmap.createScaledBitmap(bitmap, BIG_AVATAR_SIZE, BIG_AVATAR_SIZE, true);
	}

	/** The largest centred circle of the bitmap, transparent outside. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		// The side is the shorter edge: a 120 by 80 bitmap gives an 80 by 80 output.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		// With SRC_IN, the bitmap drawn next keeps only the pixels where the oval was painted,
		// which gives the round mask with antialiased edges.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop. For 120 by 80, left is 20 and top is 0, so source columns 20 to
		// 100 are drawn.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	public static Bitmap toGrayscale(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its luminance gray and keeps its alpha.
		matrix.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
