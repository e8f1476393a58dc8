/*
 * RecyclerView adapter for search results. Each row shows a title, a page number, HTML-rendered
 * result text and a thumbnail, which is loaded as in the edition list. A thumbnail file already on
 * disk is decoded in the background sized to the image view, and a missing one is downloaded and
 * the list refreshed. Row clicks are passed to the listener given to setOnSelectListener.
 */
package com.evmerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmerix.R;
import com.evmerix.ds.SearchItem;
import com.evmerix.ds.Size;
import com.evmerix.utils.BitmapGetUtils;
import com.evmerix.utils.BitmapWorkerTask;
import com.evmerix.web.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

import static com.evmerix.core.Enum.DownloadStatus.downloaded;
import static com.evmerix.core.Enum.DownloadStatus.not_downloaded;

public class SearchContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Looks up the row's views once when the holder is created; RecyclerView reuses the holder
	 * across binds.
	 */
	public class SearchItemViewHolder extends RecyclerView.ViewHolder {

		TextView titleText;
		TextView pageNumberText;
		TextView resultText;
		ImageView thumbImage;

		public SearchItemViewHolder(View itemView) {
			super(itemView);

			thumbImage = (ImageView) itemView.findViewById(R.id.image);
			titleText = (TextView) itemView.findViewById(R.id.title);
			pageNumberText = (TextView) itemView.findViewById(R.id.pageNumberTitle);
			resultText = (TextView) itemView.findViewById(R.id.searchContentText);
			ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progressBar);


		}

	}

	/**
	 * Receives the item for a clicked row.
	 */
	public abstract class SearchContentAdapterListener {

		protected abstract void onItemSelected(SearchItem item);
	}

	/**
	 * Raw list held by reference; getItemCount reads its size and onBindViewHolder casts each
	 * element to SearchItem.
	 */
	ArrayList items;
	SearchContentAdapterListener listener;

	public SearchContentAdapter(Context context, ArrayList items) {

		this.items = items;
	}

	/**
	 * The item's status is not changed when the download starts; only the callbacks change it, and
	 * only success refreshes the list so the saved file is picked up.
	 */
	private void downloadThumb(final SearchItem item) {

		ImageDownloader imageDownloader = new ImageDownloader();

		imageDownloader.downloadImage(item.getThumbFullPath(), item.getThumbURL(), new ImageDownloader.ImageListener() {

			@Override
			public void onSuccess() {

				Log.e("On Success", "=====");

				item.setThumbStatus(downloaded);
				notifyDataSetChanged();
			}

			@Override
			public void onFailure(String message) {

				Log.e("onFailure", "=====");

				item.setThumbStatus(not_downloaded);
			}
		});

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_row_layout, parent, false);

		return new SearchItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {

		final SearchItemViewHolder holder = (SearchItemViewHolder) vh;

		final SearchItem item = (SearchItem) items.get(position);

		// Converted to a string because setText with an int would be treated as a resource id.
		String pageStr = String.valueOf(item.getPageNumber());

		holder.titleText.setText(item.getTitle());
		holder.pageNumberText.setText(pageStr);
		// Renders HTML tags in the result text, for example bold around matched words.
		holder.resultText.setText(Html.fromHtml(item.getResultText()));

		// A width of 0 means the image has not been measured, so a Size taken now would be 0x0;
		// loading waits for the first global layout pass.
		if (holder.thumbImage.getWidth() == 0) {

			// Image not measured yet: load the thumbnail once layout is done
			ViewTreeObserver observer = holder.thumbImage.getViewTreeObserver();

			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					File file = new File(item.getThumbFullPath());

					if (file.exists()) {

						String path = item.getThumbFullPath();
						ImageView imageView = holder.thumbImage;
						Size size = new Size(holder.thumbImage.getWidth(), holder.thumbImage.getHeight());

						boolean isClippingRequired = true;

						if (BitmapGetUtils.cancelPotentialWork(path, imageView)) {

							// Passing null as the progress bar means no spinner is shown for this
							// decode.
							BitmapWorkerTask task = new BitmapWorkerTask(imageView, size, null, isClippingRequired);

							imageView.setTag(task);

							task.execute(path);
						}
					} else {
						if (item.getThumbStatus().equals(not_downloaded)) {

							holder.thumbImage.setImageBitmap(null);
							holder.thumbImage.setVisibility(View.VISIBLE);
							downloadThumb(item);
						}

					}

					// Removing itself makes the listener run once rather than on every later
					// layout pass.
					holder.thumbImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				}
			});

		} else {

			File file = new File(item.getThumbFullPath());

			if (file.exists()) {

				String path = item.getThumbFullPath();
				ImageView imageView = holder.thumbImage;
				Size size = new Size(holder.thumbImage.getWidth(), holder.thumbImage.getHeight());

				boolean isClippingRequired = true;

				if (BitmapGetUtils.cancelPotentialWork(path, imageView)) {

					BitmapWorkerTask task = new BitmapWorkerTask(imageView, size, null, isClippingRequired);

					imageView.setTag(task);

					task.execute(path);
				}
			} else {
				// Cleared so a reused holder does not show the previous item's thumbnail while the
				// new one is missing.
				holder.thumbImage.setImageBitmap(null);
				if (item.getThumbStatus().equals(not_downloaded))
					downloadThumb(item);
			}
		}

		// Captures the bind-time position, and the item is read from the list again when the click
		// happens.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listener.onItemSelected((SearchItem) items.get(position));
			}
		});

	}

	public void setOnSelectListener(SearchContentAdapterListener listener) {

		this.listener = listener;
	}
}
