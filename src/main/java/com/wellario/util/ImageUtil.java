/*
 * Bitmap helpers for photos read from image files: one decodes a file scaled down to fit a box,
 * the other rotates an already decoded bitmap by the file's EXIF orientation tag.
 */
package com.wellario.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageUtil {

	/** Decodes the image file scaled down to fit in maxWidth x maxHeight, keeping its proportions. */
	public static Bitmap getScaledExternalBitmap(String path, int maxWidth, int maxHeight, boolean filter) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds-only decode leaves a non-positive size when the file can't be read or isn't
		// an image, so the caller gets null without a full decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the power-of-two sample size while one more halving still covers the box in both
		// dimensions; a 1024x768 file into 512x384 gets 2 (512>=512, 384>=384), then stops since
		// 256<512.
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
				&& options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// The sampled bitmap can still be up to twice the box; this is the remaining factor, and a
		// scale of 1 or more returns it as is, so images are never enlarged.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), filter);
	}

	/** Turns the bitmap upright by the EXIF orientation of the image file it was decoded from. */
	public static Bitmap correctImageOrientation(String path, Bitmap bitmap) {
		int degrees;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			// Normal, mirrored and transposed orientations all leave the bitmap unchanged, as does
			// an EXIF read that fails below.
			default:
				return bitmap;
			}
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Rotating by 90 or 270 degrees swaps the width and height of the result.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

}
