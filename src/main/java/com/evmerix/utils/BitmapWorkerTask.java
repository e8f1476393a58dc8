package com.evmerix.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evmerix.ds.Size;

import java.lang.ref.WeakReference;

/**
 * Decodes a file (the path given to execute) into an ImageView whose tag holds this task.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> mImageViewReference;
	private final Size mSize;
	private final ProgressBar mProgressBar;
	private final boolean mClip;
	volatile String data;

	public BitmapWorkerTask(ImageView imageView, Size size, ProgressBar progressBar, boolean clip) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mSize = size;
		mProgressBar = progressBar;
		mClip = clip;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		data = params[0];
		return BitmapUtils.decodeFile(data, mSize, mClip);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = mImageViewReference.get();
		// A recycled view that now holds another task keeps its own image.
		if (isCancelled() || imageView == null || imageView.getTag() != this) {
			return;
		}
		imageView.setImageBitmap(bitmap);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
