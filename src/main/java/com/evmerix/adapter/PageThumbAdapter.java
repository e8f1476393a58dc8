/*
 * Binds pages into thumbnail rows. Each image container is sized from the app-wide thumbnail size,
 * with width and height swapped in landscape. An existing thumbnail file is decoded on the calling
 * thread; otherwise the listener passed to the constructor is told through onThumbMissing. The
 * label shows the page's position counted from 1.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerix.R;
import com.evmerix.core.AppConstants;
import com.evmerix.core.AppContext;
import com.evmerix.ds.realm.RLMPage;

import java.io.File;

public class PageThumbAdapter extends ArrayAdapter<RLMPage>{
	
	public class ViewHolder{
		
		ImageView pageImage;
		TextView pageNumber;
		ProgressBar progress;
		RelativeLayout imageContainer;
	}
	
	
	LayoutInflater inflater;	
	PageThumbAdapterListener listener;

	public PageThumbAdapter(Context context, int resource,PageThumbAdapterListener listener) {
		super(context, resource);

		inflater = LayoutInflater.from(context);
		
		this.listener=listener;
	}	
	
	/**
	 * Delegates unchanged to ArrayAdapter.
	 */
	@Override
	public RLMPage getItem(int position) {		
		return super.getItem(position);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
		
		AppConstants.longInfo("getViewgetViewgetViewgetView");
		
		if(view == null){		
					
			view = inflater.inflate(R.layout.page_thumb_list_layout, parent, false);
			
			holder = new ViewHolder();
			
			holder.pageImage = (ImageView) view.findViewById(R.id.id_thumb_page_imageview);
			holder.progress = (ProgressBar) view.findViewById(R.id.id_page_thumb_progress);
			
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.id_all_container);
			
			holder.pageNumber = (TextView) view.findViewById(R.id.id_thumb_page_no_textview);			
			holder.imageContainer = (RelativeLayout) view.findViewById(R.id.image_container);
			
			
			view.setTag(holder);
			
		} else{
			holder = (ViewHolder) view.getTag();
		}
		
		RLMPage item = getItem(position);
		
		AppConstants.longInfo("getViewgetViewgetViewgetView");
		
		
		holder.pageImage.setScaleType(ImageView.ScaleType.FIT_START);		
		
		// The image is cleared and the spinner shown on every bind; the spinner is hidden only
		// when the thumbnail file is found.
		holder.pageImage.setImageBitmap(null);		
		holder.progress.setVisibility(View.VISIBLE);		
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageContainer.getLayoutParams();
		
		
		
		
		// Orientation swaps the stored dimensions: with a 120x160 thumbnail size, portrait gives
		// w=120,h=160 and landscape gives w=160,h=120.
		int w;
		int h;
		
		if(AppContext.mIsPortrait){
			w = AppContext.mThumbSize.getWidth();
		}else{
			w = AppContext.mThumbSize.getHeight();
		}
		
		if(AppContext.mIsPortrait){
			h = AppContext.mThumbSize.getHeight();
		}else{
			h = AppContext.mThumbSize.getWidth();
		}
		
		// The cast assumes the container's parent is a LinearLayout. Existing params are changed
		// in place; new ones are created only when the container has none.
		if(lp==null){
			lp = new LinearLayout.LayoutParams(w, h);
			holder.imageContainer.setLayoutParams(lp);			
		}else{
			lp.width = w;
			lp.height = h;
		}		
		
		
		File file = new File(item.getThumbImagePath());

		if(file.exists()){

			String thumbPath = item.getThumbImagePath();
			
			// Decodes at full resolution on the calling thread; decodeFile returns null for an
			// undecodable file, leaving the image empty with the spinner hidden.
			Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
			holder.pageImage.setImageBitmap(bitmap);
			holder.progress.setVisibility(View.GONE);
			
		}else{

			// The spinner stays visible, and the row changes only when getView runs again.
			listener.onThumbMissing(item);

		}		

		// Position 0 shows "1"; concatenating with "" turns the number into a string for setText.
		holder.pageNumber.setText((position+1)+"");

		return view;
	}	
	
	public abstract static class PageThumbAdapterListener {				
		
		protected abstract void onThumbMissing(RLMPage page);
		
		
	}
}
