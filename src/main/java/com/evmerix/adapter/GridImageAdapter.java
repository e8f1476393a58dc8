/*
 * Shows documents in a grid. Each cell's high-resolution page image is loaded through Glide, with
 * a thumbnail image shown as a preview while it loads. Cells whose high-resolution URL is null or
 * blank are hidden. isEnabled applies the same test, so those positions also ignore selection.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evmerix.R;
import com.evmerix.ds.Document;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class GridImageAdapter extends BaseAdapter {
    private ArrayList<Document> docArrayList = new ArrayList<Document>();
    private Context context;

    public GridImageAdapter(Context context, ArrayList<Document> docArrayList) {
        this.context = context;
        this.docArrayList = docArrayList;
    }

    @Override
    public int getCount() {
        return docArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return docArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new cell and discards any recycled convertView.
        convertView = LayoutInflater.from(context).inflate(R.layout.my_shelf_item, null);
        ImageView view = (ImageView) convertView.findViewById(R.id.imgView);
        if (docArrayList.get(position).getPageHighResURL() != null && !docArrayList.get(position).getPageHighResURL().trim().isEmpty() ) {
            // The outer request caches both the source and the decoded images on disk. The nested
            // thumbnail request loads the thumbnail URL, which itself first appears at half size,
            // and is displayed until the full image arrives.
            Glide.with(context).load(docArrayList.get(position).getPageHighResURL())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .thumbnail(
                            Glide.with(context).load(docArrayList.get(position).getThumpURL()).thumbnail(0.5f)
                    )

                    .into(view);
            view.setVisibility(View.VISIBLE);
            view.setEnabled(true);
        }
        else
        {
            // Hide the image when no URL is available.
            view.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the cell's space in the grid.
            view.setEnabled(false);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // A URL of "   " trims to empty, so that position is disabled, matching the hidden cell
        // from getView.
        if(docArrayList.get(position).getPageHighResURL() != null && !docArrayList.get(position).getPageHighResURL().trim().isEmpty()){
            return true;
        }else{
            return false;
        }
    }
}
