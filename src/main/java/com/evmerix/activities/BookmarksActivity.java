/*
 * Started with the documentID and currentPage extras, the screen reads the document's title from
 * Realm once, then keeps mBookmarks as the list the adapter shows. reloadBookmarks refills that
 * list from the SQLite bookmark table after each add or delete. Adding stores the current item
 * converted to a page by pageForItem. Tapping a row broadcasts that bookmark's page locally under
 * the action "ShowDocumentPage" and closes the screen, so the viewer must be registered for that
 * action to react.
 */
package com.evmerix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evmerix.R;
import com.evmerix.adapter.BookmarksArrayAdapter;
import com.evmerix.adapter.BookmarksDeleteButtonListener;
import com.evmerix.core.AppContext;
import com.evmerix.ds.Bookmark;
import com.evmerix.ds.realm.RLMDocument;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * Lists a document's bookmarks, adds one for the viewer's current page, deletes them, and sends the
 * viewer to a chosen bookmark's page.
 */
public class BookmarksActivity extends BaseActivity implements BookmarksDeleteButtonListener {

    /**
     * Key for both the Realm lookup on mDocID and the bookmark table's document_id column.
     */
    private String mDocumentID;

    /**
     * Empty when Realm holds no document with this ID; it is stored with each new bookmark.
     */
    private String mDocumentTitle;

    /**
     * The viewer's pager item, stored as the page number gotoPage takes.
     */
    private int mCurrentPage;

    /**
     * The adapter holds this same list, so it must be refilled in place with clear and addAll
     * rather than replaced.
     */
    private ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();

    private BookmarksArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        mDocumentID = getIntent().getStringExtra("documentID");
        mCurrentPage = getIntent().getIntExtra("currentPage", 0);

        // The instance is closed right after the read, so only the title String is kept; a managed
        // Realm object can't be used once its Realm is closed.
        Realm realm = Realm.getDefaultInstance();
        RLMDocument document = realm.where(RLMDocument.class).equalTo("mDocID", mDocumentID).findFirst();
        mDocumentTitle = document != null ? document.getTitle() : "";
        realm.close();

        ListView listView = (ListView) findViewById(R.id.bookmarks_list);
        mAdapter = new BookmarksArrayAdapter(this, mBookmarks);
        mAdapter.addDeleteButtonListener(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mBookmarks because the adapter was built over that same
                // list.
                Intent intent = new Intent("ShowDocumentPage");
                intent.putExtra("documentPage", mBookmarks.get(position).getDocPage());
                LocalBroadcastManager.getInstance(BookmarksActivity.this).sendBroadcast(intent);
                finish();
            }
        });

        final EditText bookmarkText = (EditText) findViewById(R.id.bookmark_text);
        findViewById(R.id.add_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In landscape, item 3 stores page 6 and item 0 stores page 1; in portrait, item 3
                // stores page 4. The text may be empty.
                Bookmark.addBookmark(mDocumentID, mDocumentTitle, pageForItem(mCurrentPage), bookmarkText.getText().toString());
                bookmarkText.setText("");
                reloadBookmarks();
            }
        });

        reloadBookmarks();
    }

    /**
     * The 1-based page the viewer's item shows first: item n in portrait, and in landscape item 0
     * alone, then item n showing pages 2n and 2n+1.
     */
    private int pageForItem(int item) {
        if (AppContext.mIsPortrait) {
            return item + 1;
        }
        return item == 0 ? 1 : item * 2;
    }

    private void reloadBookmarks() {
        mBookmarks.clear();
        mBookmarks.addAll(Bookmark.readBookmarksForDocument(mDocumentID));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(int position) {
        // The position from the row's delete button indexes mBookmarks; the row is removed by its
        // _id, then the list is read again.
        Bookmark.deleteBookmark(mBookmarks.get(position).getID());
        reloadBookmarks();
    }
}
