/*
 * Binds Document thumbnails and titles into rows of a horizontal list. getView reuses the holder
 * stored as the view's tag and clears the old image. If the thumbnail file exists, it sizes the
 * container from AppContext's thumbnail size, decodes the file on the calling thread and hides the
 * progress bar. Otherwise it marks a not_downloaded document as downloading and hands it to the
 * listener. Because downloadThumb calls the listener without a null check, setListener must be
 * called before a bind reaches a missing thumbnail.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmerix.R;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Document;
import com.evmerix.utils.BitmapUtils;

import it.sephiroth.android.library.widget.AbsHListView;

import java.io.File;

public class ThumbAdapter extends ArrayAdapter<Document> {

    LayoutInflater inflater;

    /**
     * Set only through setListener; the adapter does the download itself through no other path.
     */
    ThumpAdapterListener listener;

    public ThumbAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);

    }

    private void downloadThumb(final Document document) {
        // Set before handing off so later binds of the same document don't request it again;
        // changing the status after the download is up to the listener.
        document.setThumbStatus(DownloadStatus.downloading);
        listener.onDownloadRequested(document);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.thumb_list_column_layout, parent, false);
            holder = new ViewHolder();
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.id_thumb_imageview);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.thumb_progress_bar);
            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.id_image_container);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Document doc = getItem(position);
        holder.thumbImage.setImageBitmap(null);
        holder.titleText.setText(doc.getTitle());
        holder.progressBar.setVisibility(View.VISIBLE);

        if (new File(doc.getThumbImagePath()).exists()) {
            AbsHListView.LayoutParams imageLayoutParams = (AbsHListView.LayoutParams) holder.imageContainer.getLayoutParams();

            // Width and height swap with orientation; for example, a 120x160 thumbnail size gives
            // a 120-wide, 160-high container in portrait and 160 by 120 otherwise.
            int layoutWidth = AppContext.mIsPortrait ? AppContext.mThumbSize.getWidth() : AppContext.mThumbSize.getHeight();
            int layoutHeight = AppContext.mIsPortrait ? AppContext.mThumbSize.getHeight() : AppContext.mThumbSize.getWidth();
            // New params are built only when the container has none; otherwise the existing ones
            // are changed in place.
            if (imageLayoutParams == null ) {
                imageLayoutParams = new AbsHListView.LayoutParams(layoutWidth, layoutHeight);
                holder.imageContainer.setLayoutParams(imageLayoutParams);
            } else {
                imageLayoutParams.width = layoutWidth;
                imageLayoutParams.height = layoutHeight;
            }
            // The file is decoded synchronously here, so the row is complete when getView returns.
            holder.thumbImage.setImageBitmap(BitmapUtils.decodeFile(
                doc.getThumbImagePath(), AppContext.mThumbSize, true));
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // The progress bar stays visible while the thumbnail is missing, even when a download
            // is already under way.
            if (doc.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
                    downloadThumb(doc);
            }
        }
        return convertView;
    }

    public void setListener(ThumpAdapterListener listener) {
        this.listener = listener;
    }

    public class ViewHolder {
        ImageView thumbImage;
        ProgressBar progressBar;
        LinearLayout imageContainer;
        TextView titleText;
    }

    /**
     * A non-static inner class, so a subclass needs an enclosing ThumbAdapter instance to be
     * created.
     */
    public abstract class ThumpAdapterListener {
        protected abstract void onDownloadRequested(Document document);
    }
}
