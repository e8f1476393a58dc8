/*
 * Binds Document items into list rows that show a title, download controls chosen by the
 * document's download status, and a thumbnail. A thumbnail already on disk is decoded in the
 * background by a BitmapWorkerTask sized to its container. A missing one is fetched by
 * downloadThumb, whose success callback marks it downloaded and calls notifyDataSetChanged, so
 * getView runs again and finds the file. Button clicks are forwarded to the MyEditionListener
 * given to setListener, which must be set before any row is clicked.
 */
package com.evmerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerix.R;
import com.evmerix.ds.Document;
import com.evmerix.ds.Size;
import com.evmerix.utils.BitmapGetUtils;
import com.evmerix.utils.BitmapWorkerTask;
import com.evmerix.web.ImageDownloader;

import java.io.File;

import static com.evmerix.core.Enum.DownloadStatus.downloaded;
import static com.evmerix.core.Enum.DownloadStatus.downloading;
import static com.evmerix.core.Enum.DownloadStatus.not_downloaded;

public class MyEditionSingleColumnAdapter extends ArrayAdapter<Document> {

	/**
	 * Caches the row's child views, looked up once when the row is inflated and stored as the
	 * row's tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {

		ImageButton readNowButton;

		LinearLayout imageContainer;
		ImageButton downloadButton;
		TextView docNameText;
		ImageView thumbImage;
		ImageView downloadAgainIcon;
		ImageView deleteIcon;
		ProgressBar thumbProgress;
		ProgressBar downloadProgress;
	}

	/**
	 * Callbacks the host implements to handle row clicks. As a non-static inner class, an instance
	 * can only be created through an adapter instance.
	 */
	public abstract class MyEditionListener {
		public abstract void onDownloadPressed(Document document, View v,
				int position);

		public abstract void onReadNowPressed(int position);

		public abstract void onReDownloadPressed(Document document);

		public abstract void onDeletePressed(Document document);
	}

	/**
	 * Set only by setListener and dereferenced by every click handler in getView.
	 */
	MyEditionListener listener;

	public MyEditionSingleColumnAdapter(Context context, int resource) {
		super(context, resource);
		LayoutInflater inflater = LayoutInflater.from(context);

	}

	public void filter(String text) {
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder holder;
		if (view == null) {
			LayoutInflater mInflater = LayoutInflater
					.from(parent.getContext());
			view = mInflater.inflate(R.layout.my_edition_single_item_layout,parent, false);

			holder = new ViewHolder();

			holder.readNowButton = (ImageButton) view
					.findViewById(R.id.id_my_edition_read_now_button);

			holder.downloadButton = (ImageButton) view
					.findViewById(R.id.id_my_edition_download_button);

			holder.docNameText = (TextView) view
					.findViewById(R.id.id_my_edition_doc_name_textview);

			holder.downloadAgainIcon = (ImageView) view
					.findViewById(R.id.id_my_edition_download_again);

			holder.deleteIcon = (ImageView) view
					.findViewById(R.id.id_my_edition_delete);

			holder.thumbProgress = (ProgressBar) view
					.findViewById(R.id.id_my_edition_thumb_progress);

			holder.downloadProgress = (ProgressBar) view
					.findViewById(R.id.id_my_edition_download_slider);

			holder.thumbImage = (ImageView) view
					.findViewById(R.id.id_my_editionthumb_imageview);

			holder.imageContainer = (LinearLayout) view
					.findViewById(R.id.id_my_edition_image_container);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Document document = getItem(position);

		// Recycled rows keep the previous document's state, so every status-dependent control is
		// reset here first and each branch below turns on only what it needs.
		holder.readNowButton.setVisibility(View.INVISIBLE);
		holder.readNowButton.setSelected(false);

		holder.downloadButton.setVisibility(View.INVISIBLE);
		holder.downloadButton.setSelected(false);

		holder.downloadAgainIcon.setVisibility(View.INVISIBLE);
		holder.deleteIcon.setVisibility(View.INVISIBLE);

		holder.thumbProgress.setVisibility(View.GONE);
		// Tints the spinner's drawable on every bind, whether or not the spinner is shown.
		holder.thumbProgress.getIndeterminateDrawable().setColorFilter(
				Color.parseColor("#cc0953"), PorterDuff.Mode.SRC_IN);

		Log.e("Download status",
				"====" + document.getDownloadStatus() + "====" + downloading);

		if (document.getDownloadStatus().equals(downloading)) {

			holder.readNowButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);

			holder.downloadProgress.setVisibility(View.VISIBLE);

			Log.e("setProgress", "====" + (int) document.getDownloadProgress());
			// The cast drops any fractional part, so a progress of 42.7 shows as 42.
			holder.downloadProgress.setProgress((int) document
					.getDownloadProgress());

		} else if (document.getDownloadStatus().equals(downloaded)) {

			holder.readNowButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);

			holder.downloadAgainIcon.setVisibility(View.VISIBLE);
			holder.deleteIcon.setVisibility(View.VISIBLE);

			// The selected state is what separates a downloaded row's download button from a
			// not_downloaded one, which resets it to false.
			holder.downloadButton.setSelected(true);

			holder.downloadProgress.setVisibility(View.INVISIBLE);

		} else if (document.getDownloadStatus().equals(not_downloaded)) {

			holder.readNowButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setSelected(false);
			holder.downloadProgress.setVisibility(View.INVISIBLE);
		}

		holder.docNameText.setText(document.getTitle());

		// Final copy so the anonymous layout listener below can capture the holder.
		final ViewHolder holderRef = holder;

		// A width of 0 means the container has not been laid out yet, for example on first
		// inflation, so a Size taken now would be 0x0; loading waits for the first global layout
		// pass.
		if (holder.imageContainer.getWidth() == 0) {

			// Container not measured yet: load the thumbnail once layout is done
			holderRef.imageContainer.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {

									File file = new File(
											document.getThumbImagePath());

									if (file.exists()) {

										String path = document
												.getThumbImagePath();
										ImageView imageView = holderRef.thumbImage;
										Size size = new Size(
												holderRef.imageContainer
														.getWidth(),
												holderRef.imageContainer
														.getHeight());

										ProgressBar progressBar = holderRef.thumbProgress;

										boolean isClippingRequired = true;

										// A new decode starts only when cancelPotentialWork
										// returns true; the task is stored as the image view's
										// tag, tying the in-flight decode to this view.
										if (BitmapGetUtils.cancelPotentialWork(
												path, imageView)) {

											BitmapWorkerTask task = new BitmapWorkerTask(
													imageView, size,
													progressBar,
													isClippingRequired);

											imageView.setTag(task);

											task.execute(path);
										}
									} else {
										// Only a thumbnail marked not_downloaded starts a
										// download, and downloadThumb switches it to downloading,
										// so later binds before it finishes do not fetch it again.
										if (document.getThumbStatus().equals(
												not_downloaded)) {

											holderRef.thumbImage
													.setImageBitmap(null);
											holderRef.thumbProgress
													.setVisibility(View.VISIBLE);
											downloadThumb(document);
										}

									}

									// Removing itself makes the listener run once; left registered
									// it would run on every later layout pass of the container.
									holderRef.imageContainer
											.getViewTreeObserver()
											.removeOnGlobalLayoutListener(
													this);

								}
							});

		} else {

			File file = new File(document.getThumbImagePath());

			if (file.exists()) {

				String path = document.getThumbImagePath();
				ImageView imageView = holder.thumbImage;
				Size size = new Size(holder.imageContainer.getWidth(),
						holder.imageContainer.getHeight());

				ProgressBar progressBar = holder.thumbProgress;

				boolean isClippingRequired = true;

				if (BitmapGetUtils.cancelPotentialWork(path, imageView)) {

					BitmapWorkerTask task = new BitmapWorkerTask(imageView,
							size, progressBar, isClippingRequired);

					imageView.setTag(task);

					task.execute(path);
				}
			} else {
				// The image is cleared even while a download is in progress, so a recycled row
				// never shows the previous document's thumbnail.
				holder.thumbImage.setImageBitmap(null);
				if (document.getThumbStatus().equals(not_downloaded))
					downloadThumb(document);
			}
		}

		// Listeners are set on every bind so they capture this bind's position and document rather
		// than those of the row's earlier use.
		holder.readNowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listener.onReadNowPressed(position);
			}
		});

		holder.downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listener.onDownloadPressed(document, v, position);
				// Refreshes all rows after the listener returns, so a status change it made is
				// drawn.
				notifyDataSetChanged();
			}
		});

		holder.downloadAgainIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listener.onReDownloadPressed(document);
			}
		});

		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				listener.onDeletePressed(document);
			}
		});

		return view;
	}

	/**
	 * Sets the status to downloading before starting, so rebinds skip it. On failure the status
	 * returns to not_downloaded without a refresh, so the retry happens on the next bind of that
	 * row.
	 */
	private void downloadThumb(final Document document) {

		document.setThumbStatus(downloading);

		ImageDownloader imageDownloader = new ImageDownloader();

		// Saves to the thumb image path, the same path getView checks with File.exists.
		imageDownloader.downloadImage(document.getThumbImagePath(),
				document.getThumpURL(), new ImageDownloader.ImageListener() {

					@Override
					public void onSuccess() {

						Log.e("On Success", "=====");

						document.setThumbStatus(downloaded);
						notifyDataSetChanged();

					}

					@Override
					public void onFailure(String message) {

						Log.e("onFailure", "=====");

						document.setThumbStatus(not_downloaded);
					}
				});

	}

	public void setListener(MyEditionListener listener) {

		this.listener = listener;
	}

}
