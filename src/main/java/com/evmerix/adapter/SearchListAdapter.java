/*
 * Binds SearchItem rows to a recycled view that shows a thumbnail, a progress bar, HTML result
 * text and a page number. getView reuses the holder stored as the view's tag and clears the old
 * image. It then either decodes an existing thumbnail file in a BitmapWorkerTask, sized to the
 * image container, or starts a download when the file is missing and the item's status is
 * not_downloaded. If the container has no width yet, that work waits for a layout pass.
 * downloadThumb updates the item's status so later binds don't request it again, and on success
 * refreshes the list so the next bind finds the file.
 */
package com.evmerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerix.R;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.SearchItem;
import com.evmerix.ds.Size;
import com.evmerix.utils.BitmapGetUtils;
import com.evmerix.utils.BitmapWorkerTask;
import com.evmerix.web.ImageDownloader;
import com.evmerix.web.ImageDownloader.ImageListener;

import java.io.File;

public class SearchListAdapter extends ArrayAdapter<SearchItem> {

	/**
	 * Created once from the adapter's context and reused for every row inflation.
	 */
	private LayoutInflater mInflater;

	public SearchListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_list_layout,
					parent, false);
			holder = new ViewHolder();
			holder.thumbImage = (ImageView) convertView
					.findViewById(R.id.id_search_thumb_imageview);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.id_search_thumb_progress);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.id_search_content_textview);
			holder.imageContainer = (LinearLayout) convertView
					.findViewById(R.id.id_search_image_container);
			holder.pageNumberText = (TextView) convertView
					.findViewById(R.id.id_search_page_no_textview);
			convertView.setTag(holder);
		} else {
			// The holder was attached as the tag when the view was first inflated, so recycled
			// rows skip all findViewById lookups.
			holder = (ViewHolder) convertView.getTag();
		}

		final SearchItem searchItem = getItem(position);
		// A recycled row would otherwise keep showing the previous item's thumbnail until the new
		// one is ready.
		holder.thumbImage.setImageBitmap(null);
		holder.progressBar.setVisibility(View.VISIBLE);

		if (holder.imageContainer.getWidth() == 0) {
			// the container has no size yet, so load the thumb once it is laid out
			holder.imageContainer.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								// removeOnGlobalLayoutListener exists only from API level 16,
								// hence the lint suppression.
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {

									if (new File(searchItem.getThumbFullPath())
											.exists()) {
										String thumbPath = searchItem.getThumbFullPath();
										// Read inside the callback because by now the container
										// has been measured, so the decode gets its real size
										// instead of zero.
										Size size = new Size(
												holder.imageContainer
														.getWidth(),
												holder.imageContainer
														.getHeight());
										// A new decode starts only when this returns true; the
										// task is stored as the image view's tag so later calls
										// for the same view can find it.
										if (BitmapGetUtils.cancelPotentialWork(
												thumbPath, holder.thumbImage)) {
											AsyncTask<String, Void, Bitmap> task = new BitmapWorkerTask(
													holder.thumbImage, size,
													holder.progressBar, true);
											holder.thumbImage.setTag(task);
											task.execute(thumbPath);
										}
									} else {
										// A status of downloading or downloaded gets no new
										// request, even if the file is still absent.
										if (searchItem.getThumbStatus()
												.equals(DownloadStatus.not_downloaded)) {
											downloadThumb(searchItem);
										}
									}
									// Removed after the first call, so this registration handles
									// one layout pass only.
									holder.imageContainer
											.getViewTreeObserver()
											.removeOnGlobalLayoutListener(
													this);

								}

							});
		} else {
			if (new File(searchItem.getThumbFullPath()).exists()) {
				String thumbPath = searchItem.getThumbFullPath();
				Size size = new Size(holder.imageContainer.getWidth(),
						holder.imageContainer.getHeight());
				if (BitmapGetUtils.cancelPotentialWork(thumbPath,
						holder.thumbImage)) {
					AsyncTask<String, Void, Bitmap> task = new BitmapWorkerTask(
							holder.thumbImage, size, holder.progressBar, true);
					holder.thumbImage.setTag(task);
					task.execute(thumbPath);
				}
			} else {
				if (searchItem.getThumbStatus().equals(
						DownloadStatus.not_downloaded)) {
					downloadThumb(searchItem);
				}
			}
		}

		// Result text carries HTML markup, so it is rendered as styled text rather than shown raw.
		holder.contentText.setText(Html.fromHtml(searchItem.getResultText()));
		// Concatenating with an empty string makes this the String overload; setText with a bare
		// int would treat the number as a resource ID.
		holder.pageNumberText.setText("" + searchItem.getPageNumber());
		return convertView;
	}

	private void downloadThumb(final SearchItem searchItem) {
		// Set before the request so rows bound while the download runs skip this item.
		searchItem.setThumbStatus(DownloadStatus.downloading);

		ImageDownloader imageDownloader = new ImageDownloader();
		imageDownloader.downloadImage(searchItem.getThumbFullPath(),
				searchItem.getThumbURL(), new ImageListener() {

					@Override
					public void onSuccess() {
						searchItem.setThumbStatus(DownloadStatus.downloaded);
						// Rebinding the rows lets getView find the saved file and decode it.
						notifyDataSetChanged();
					}

					@Override
					public void onFailure(String errorMsg) {
						// Resetting the status lets the next bind of this item retry the download.
						searchItem
								.setThumbStatus(DownloadStatus.not_downloaded);
					}
				});

	}

	public class ViewHolder {
		ImageView thumbImage;
		ProgressBar progressBar;
		LinearLayout imageContainer;
		TextView contentText;
		TextView pageNumberText;
	}

}
