package com.evmerix.utils;

import android.os.AsyncTask;
import android.widget.ImageView;

public class BitmapGetUtils {

	/**
	 * Cancels the running task that the view's tag holds unless it decodes the same file.
	 * Returns false when that task already decodes this file, so no new one is needed.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		Object tag = imageView.getTag();
		if (tag instanceof BitmapWorkerTask) {
			BitmapWorkerTask task = (BitmapWorkerTask) tag;
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				if (data != null && data.equals(task.data)) {
					return false;
				}
				task.cancel(true);
			}
		}
		return true;
	}
}
