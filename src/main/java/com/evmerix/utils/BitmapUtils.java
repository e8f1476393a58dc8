/*
 * Decodes image files close to a target size in three steps: it reads the bounds first, then
 * decodes with a power-of-two subsample, then scales exactly and optionally crops the centre.
 */
package com.evmerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evmerix.ds.Size;

public class BitmapUtils {

	/**
	 * Decodes the file to the size asked: with clip it fills the size and is cropped to it,
	 * without it fits inside the size. A size of 0 decodes the file as it is.
	 */
	public static Bitmap decodeFile(String path, Size size, boolean clip) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the header. A file that cannot be decoded leaves a non-positive size, and
		// null is returned.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
			return BitmapFactory.decodeFile(path);
		}

		int fileWidth = options.outWidth;
		int fileHeight = options.outHeight;
		float scaleX = (float) size.getWidth() / fileWidth;
		float scaleY = (float) size.getHeight() / fileHeight;
		float scale = clip ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);

		int sampleSize = 1;
		// Picks the largest power-of-two subsample that still keeps the target size, so the final
		// scale only shrinks. Example: scale 0.3 gives 2×0.3 = 0.6 ≤ 1, so sampleSize becomes 2;
		// then 4×0.3 = 1.2 stops the loop.
		while (sampleSize * 2 * scale <= 1) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}

		// Sizes come from the original dimensions and are at least 1 pixel, so a tiny scale still
		// gives a valid bitmap.
		int width = Math.max(1, Math.round(fileWidth * scale));
		int height = Math.max(1, Math.round(fileHeight * scale));
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		if (clip && (width > size.getWidth() || height > size.getHeight())) {
			int cropWidth = Math.min(width, size.getWidth());
			int cropHeight = Math.min(height, size.getHeight());
			// With clip the scaled image covers the size, so the overflow is cut evenly from both
			// sides.
			bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
		}
		return bitmap;
	}
}
