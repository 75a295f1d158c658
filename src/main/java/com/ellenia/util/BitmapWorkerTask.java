/*
 * Reads the image size first without decoding pixels, then picks a sample size with
 * PDFCrop.calculateInSampleSize against the thumbnail size. It then decodes the image for real off
 * the main thread. The bitmap is set only if the ImageView is still reachable and decoding worked.
 */
package com.ellenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ellenia.graphicnews.PDFCrop;
import com.ellenia.graphicnews.Utils;

import java.lang.ref.WeakReference;

/**
 * Decodes the PNG at a path, sampled down to thumbnail size, into the ImageView given.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Held weakly, so a pending task does not keep a closed screen's view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private final int width, height;

	public BitmapWorkerTask(ImageView imageView) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		// Read here, while the view is at hand, so the background step needs only the numbers.
		width = Utils.getThumbNailWidth(imageView.getContext());
		height = Utils.getThumbNailHeight(imageView.getContext());
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile returns null and only fills in the size fields.
		BitmapFactory.decodeFile(params[0], options);
		options.inSampleSize = PDFCrop.calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		// Gives null for a missing or undecodable file, and onPostExecute then leaves the view
		// alone.
		return BitmapFactory.decodeFile(params[0], options);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
