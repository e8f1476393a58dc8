/*
 * Binds each bookmark in a list to a row showing its text, document title and page number, with a
 * cancel icon that reports the row's position to a registered BookmarksDeleteButtonListener. The
 * adapter only reports the tap. The listener decides what deletion means, and it must change the
 * list and refresh the adapter itself.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerix.R;
import com.evmerix.ds.Bookmark;

import java.util.ArrayList;

public class BookmarksArrayAdapter extends ArrayAdapter<Bookmark> {

    private final Context context;
    private ArrayList<Bookmark> bookmarks;
    private BookmarksDeleteButtonListener deleteListener;

    public BookmarksArrayAdapter(Context context, ArrayList<Bookmark> bookmarks) {

        super(context, R.layout.list_bookmarks, bookmarks);
        this.context = context;
        this.bookmarks = bookmarks;
    }

    /**
     * Replaces any earlier listener. Until one is set, cancel taps are only logged.
     */
    public void addDeleteButtonListener(BookmarksDeleteButtonListener listener) {

        deleteListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so convertView is never reused.
        View rowView = inflater.inflate(R.layout.list_bookmarks, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.text_row);
        TextView titleView = (TextView) rowView.findViewById(R.id.doc_title_row);
        TextView pageNumberView = (TextView) rowView.findViewById(R.id.doc_page_number_row);
        ImageView cancelButton = (ImageView)rowView.findViewById(R.id.cancel_button_row);

        Bookmark bookmark =  bookmarks.get(position);
        textView.setText(bookmark.getText());
        titleView.setText(bookmark.getDocTitle());
        // The page number gets a label prefix, so page 12 shows as "Page: 12".
        pageNumberView.setText("Page: "+bookmark.getDocPage());
        cancelButton.setOnClickListener( new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when this row was bound, and it is passed
                // unchanged to the listener.
                Log.i("", "Delete row "+position);
                if(deleteListener!=null) {
                    deleteListener.onClick(position);
                }
            }
        } );
        return rowView;
    }
}
