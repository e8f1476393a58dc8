/*
 * Lists documents in a grid and lets the user download, re-download, delete, read and filter them
 * by title. readDocuments loads every document when online and only downloaded ones when offline.
 * fullDocuments holds that list, and filter copies the matches into filteredDocuments before
 * refilling the adapter. Downloads run through the shared FullDocumentDownloader: this activity
 * registers as its listener in onCreate and clears itself in onDestroy, and progress callbacks
 * refresh the grid. Reading a document finishes the activity with a "document_index" result.
 */
package com.evmerix.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.SearchView;

import com.evmerix.R;
import com.evmerix.adapter.MyEditionSingleColumnAdapter;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Document;
import com.evmerix.ds.Page;
import com.evmerix.web.APIDocumentDetails;
import com.evmerix.web.FullDocumentDownloader;

import java.util.ArrayList;

public class MyEditionActivity extends BaseActivity implements FullDocumentDownloader.DocumentDownloadCallback {

    private GridView mGridView;
    private MyEditionSingleColumnAdapter mSingleAdapter;

    private ImageButton searchButton;
    private SearchView searchView = null;
    /**
     * Shared downloader instance, taken in onCreate; its callbacks reach this activity through the
     * DocumentDownloadCallback methods below.
     */
    FullDocumentDownloader downloader;


    /**
     * List as last read from storage; filter always matches against this list, never against what
     * the adapter currently shows.
     */
    private ArrayList<Document> fullDocuments = null;
    private ArrayList<Document> filteredDocuments = null;

    /**
     * Marks the document as downloading, persists that status, zeroes its progress and refreshes
     * the grid before any network work, so the row changes state at once. The page list is fetched
     * first when it is empty, and the rolling download only starts after it loads.
     */
    private void downloadDocument(final Document document)
    {
        // set download status downloading
        document.setDownloadStatus(DownloadStatus.downloading);
        Log.e("Downloading" , "=======");
        document.updateDownloadStatus();
        document.setDownloadProgress((short) 0);
        mSingleAdapter.notifyDataSetChanged();

        // fetch the page list first when it is not known yet
        if (document.getPages().size() == 0)
        {
            APIDocumentDetails apiDocument = new APIDocumentDetails();
            apiDocument.executeAPI(document, new APIDocumentDetails().new DocumentDetailsListener() {
                @Override
                protected void onError(String result) {
                    showDismissiveAlerts("Failed to download document " + document.getTitle(), false);
                    // On a failed detail fetch the status goes back to not_downloaded and is
                    // persisted, so the row does not stay stuck in the downloading state.
                    document.setDownloadStatus(DownloadStatus.not_downloaded);
                    document.updateDownloadStatus();
                    mSingleAdapter.notifyDataSetChanged();
                }

                @Override
                protected void onPagesLoaded(ArrayList<Page> pages) {
                    startRollingDownload(document);
                }
            });
        } else {
            startRollingDownload(document);
        }
    }

    private void calculateDownloadProgress(Document document)
    {
        short totalItems = (short) (document.getPageCount() * 3);
        short downloadedItems = (short) (document.getFullCount() + document.getThumbCount() + document.getLinkCount());
        document.setDownloadProgress((short) (downloadedItems * 100 / totalItems));
    }

    private void checkFinish(final Document document)
    {
        if ( document.getThumbCount() == document.getPageCount()
                && document.getFullCount() == document.getPageCount()
                && document.getLinkCount() == document.getPageCount()) {
            document.setDownloadStatus(DownloadStatus.downloaded);
            document.updateDownloadStatus();
            reloadListView();
        }
    }

    /**
     * Removes the stored data for this document by its two IDs, then resets progress and persisted
     * status. It does not touch the adapter: onDeletePressed reloads the list, and
     * onReDownloadPressed relies on downloadDocument refreshing it.
     */
    private void deleteDocument(Document document) {
        document.deleteDocument(document.getID(), document.getDocID(), false);
        document.setDownloadProgress((short) 0);
        document.setDownloadStatus(DownloadStatus.not_downloaded);
        document.updateDownloadStatus();
    }

    private void startRollingDownload(final Document document) {
        // Progress and results come back asynchronously through the DocumentDownloadCallback
        // methods of this activity.
        downloader.downloadDocument(document);
    }

    /**
     * Returns RESULT_OK with the index supplied by the adapter listener in "document_index" and
     * closes the screen so the caller can open that document.
     */
    private void viewDocument(int docIndex) {
        setResult(RESULT_OK);
        Intent intent = new Intent();
        intent.putExtra("document_index", docIndex);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Offline, only documents that can be read without a network are listed. Online, every
     * document is listed, including ones not yet downloaded.
     */
    private ArrayList<Document> readDocuments() {
        if (isNetworkConnected() == true) {
            return new Document().readAllDocuments();
        } else {
            return new Document().readAllDownloadedDocuments();
        }
    }

    private void reloadListView() {
        // Posted to the UI thread so the download callbacks can call it whichever thread they
        // arrive on.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSingleAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_edition_main_layout);

        downloader = FullDocumentDownloader.getInstance();
        // The downloader is a single shared instance, and this replaces whatever listener it held
        // before. onDestroy clears it.
        downloader.setListener(this);

        //Init view
        mGridView = findViewById(R.id.id_my_edition_grid_view);

        // Tablet: 3 columns in landscape, 2 in portrait. Phone: 2 in landscape, 1 in portrait. The
        // same count is passed to setGridViewHeightBasedOnChildren so the computed height matches
        // the layout.
        int columns;
        if (AppContext.mIsTablet) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = 3;
            } else {
                columns = 2;
            }
        }
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = 2;
            } else {
                columns = 1;
            }
        }
        mGridView.setNumColumns(columns);

        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the search field open or closed. searchView is only assigned near the
                // end of onCreate, but a click cannot happen before onCreate returns.
                searchView.setIconified(searchView.isIconified() ? false : true);
            }
        });

        mSingleAdapter = new MyEditionSingleColumnAdapter(this, 0);
        mGridView.setAdapter(mSingleAdapter);

        fullDocuments = readDocuments();
        // Starts empty; filter clears and refills it on every query.
        filteredDocuments = new ArrayList<Document>();
        mSingleAdapter.addAll(fullDocuments);

        mSingleAdapter.setListener(mSingleAdapter.new MyEditionListener() {

            @Override
            public void onDeletePressed(Document document) {
                deleteDocument(document);
                mSingleAdapter.clear();
                // Reloaded from storage into fullDocuments, so offline mode drops the deleted
                // document, and the current query is applied again.
                fullDocuments = readDocuments();
                mSingleAdapter.addAll(fullDocuments);
                mSingleAdapter.notifyDataSetChanged();
                filter(searchView.getQuery().toString());
            }

            @Override
            public void onDownloadPressed(Document document, View button, int documentIndex) {
                // if document already downloaded then read document
                if (button.isSelected()) {
                    viewDocument(documentIndex);
                } else {
                    // Downloading needs a network; offline the press only shows an alert.
                    if (isNetworkConnected() == false) {
                        showDismissiveAlerts("No network connection", false);
                    } else {
                        downloadDocument(document);
                    }
                }
            }

            @Override
            public void onReDownloadPressed(final Document document) {
                if (isNetworkConnected() == false) {
                    showDismissiveAlerts("No network connection", false);
                } else {
                    // Clears the stored data and status first, so the new download starts from
                    // zero progress and a fresh not_downloaded state.
                    deleteDocument(document);
                    downloadDocument(document);
                }
            }

            @Override
            public void onReadNowPressed(int documentIndex) {
                viewDocument(documentIndex);
            }
        });

        // restart download
        for (int i = 0 ; i < mSingleAdapter.getCount(); i++)
        {
            Document document = mSingleAdapter.getItem(i);
            // Any document whose saved status is still downloading is started again. One without
            // pages goes through the detail fetch first.
            if (document.getDownloadStatus().equals(DownloadStatus.downloading))
                downloadDocument(document);

        }

        setTitleView();
        // The height calculation reads the view of item 0, so it only runs when there is at least
        // one document.
        if (fullDocuments.size() > 0)
            setGridViewHeightBasedOnChildren(mGridView, columns);

        ImageView back_button = findViewById(R.id.iv_back);
        back_button.setClickable(true);
        back_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyEditionActivity.this.finish();
            }
        });
        ScrollView  mainScroll = (ScrollView) findViewById(R.id.scroll_main);
        mainScroll.setFocusableInTouchMode(true);
        // Lets the scroll view take focus ahead of its children when the screen opens.
        mainScroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        searchView = (SearchView) findViewById(R.id.searchView);
        // Both typing and submitting run filter, so the grid narrows on every keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                return true;
            }
        });

    }

    /**
     * Returns early until the adapter exists. An empty query restores the full list; otherwise it
     * keeps titles that contain the query, ignoring case. For example, "mar" keeps "Summary" and
     * "March Issue" but not "May".
     */
    public void filter(String query) {
        if (mSingleAdapter == null) {
            return;
        }
        filteredDocuments.clear();
        if (query.isEmpty()) {
            filteredDocuments.addAll(fullDocuments);
        } else {
            query = query.toLowerCase();
            for (Document document: fullDocuments) {
                if (document.getTitle().toLowerCase().contains(query)) {
                    filteredDocuments.add(document);
                }
            }
        }
        // The adapter contents are replaced, not merged, so a row's position follows the filtered
        // order.
        mSingleAdapter.clear();
        mSingleAdapter.addAll(filteredDocuments);
        mSingleAdapter.notifyDataSetChanged();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Sizes the grid to its content using the first item's height for every row. measure(0, 0)
     * measures with unspecified size. Rows are cnt / columns + 1 using integer division when cnt >
     * columns, otherwise one row. For example, cnt 7 and columns 2 give 4 rows, and cnt 4 and
     * columns 2 give 3 rows. With columns 1, 5 items give 6 rows.
     */
    public void setGridViewHeightBasedOnChildren(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int cnt = adapter.getCount();
        // Needs at least one item, because the view of position 0 is used as the height of every
        // row.
        View listItem = adapter.getView(0, null, grid);
        listItem.measure(0, 0);
        totalHeight += listItem.getMeasuredHeight();
        if (cnt > columns) {
            totalHeight = totalHeight * (cnt / columns + 1);
        }
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = totalHeight;
        grid.setLayoutParams(params);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared downloader from calling back into this destroyed activity and its
        // adapter.
        downloader.setListener(null);
    }

    /** Download Callbacks **/
    @Override
    public void onDocumentDownloadProgress(Document document, short progress) {
        Log.e("Downloading", "progress" + progress);
        reloadListView();
    }

    @Override
    public void onDocumentDownloadSuccess(Document document) {
        // Only logs; this callback changes no status and does not refresh the grid.
        Log.e("Downloading", "Downloading Finished");
    }

    @Override
    public void onDocumentDownloadFailure(String error, Document document) {
        Log.e("Downloading", "Downloading Failed" + error);
    }
}
