/*
 * Drives the home screen's RecyclerView. Position 0 is always a header with search fields,
 * switches and action buttons. The remaining positions show either document rows or search
 * results, depending on which update method last supplied the list. Every data row reads the list
 * at adapter position minus one, and an empty list yields a single empty-state row. Row and header
 * actions go to a HomeAdapterListener and search-result taps to a SearchContentAdapterListener.
 * Missing thumbnails are fetched in the background, and a successful fetch rebinds the whole list
 * so the row can read the file now on disk.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evmerix.R;
import com.evmerix.core.AppConstants;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.customviews.HeaderViewHolder;
import com.evmerix.ds.SearchItem;
import com.evmerix.ds.realm.RLMCombinedPDF;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.viewModels.HomeContentType;
import com.evmerix.web.ImageDownloader;
import com.evmerix.web.downloaders.DownloadObject;

import java.io.File;
import java.util.ArrayList;

public class HomeArrayAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder. Any code
     * other than header, search or empty search falls through to a document row.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_DOCUMENT = 1;
    private static final int ITEM_VIEW_TYPE_SEARCH = 2;
    private static final int ITEM_VIEW_TYPE_EMPTY_SEARCH = 3;

    /**
     * Read only in setupHeaderListeners, where a null value is treated as not downloaded.
     */
    RLMCombinedPDF combinedPdf;
    /**
     * Progress of the save-all download shown in the header. A null value shows the idle button.
     */
    DownloadObject downloadAllObject;

    /**
     * Passed to the header's setPreviewEnabled on each header bind, so a change shows only after
     * the header is rebound.
     */
    public Boolean showpreviewmobile = false;
    /**
     * Raw list holding RLMDocument objects outside search mode and SearchItem objects in search
     * mode. The bind methods cast by mode, so the list's contents must match isSearchMode.
     */
    ArrayList items;
    Context context;
    Boolean isSearchMode;
    /**
     * Set only by updateSearchItems. In search mode, onBindViewHolder reads it to skip binding
     * when there are no results.
     */
    Boolean searchResultsEmpty;
    /**
     * The header's search fields as of its last bind. The text watchers pass them back to the
     * listener.
     */
    EditText searchByNameField;
    EditText searchByContentField;
    HomeContentType contentType;
    // To prevent too many rapid click at list item
    private long mLastClickTime = 0;

    /**
     * homeListener receives header and document-row actions, and searchListener receives
     * search-result taps. Both are called without null checks.
     */
    HomeAdapterListener homeListener;
    SearchContentAdapterListener searchListener;

    public HomeArrayAdapter(Context context, ArrayList items, Boolean isSearchMode) {
        this.context = context;
        this.items = items;
        this.isSearchMode = isSearchMode;
    }

    /**
     * Swaps in a document list and leaves search mode. The RecyclerView is not notified here, so
     * the caller must refresh it.
     */
    public void updateDocuments(ArrayList items) {
        this.items = items;
        isSearchMode = false;
    }

    public void updateContentType(HomeContentType contentType) {
        this.contentType = contentType;
    }

    public void updatePDFDocument(RLMCombinedPDF combinedPDF) {
        this.combinedPdf = combinedPDF;
    }

    /**
     * Swaps in search results and records whether they are empty. items must be non-null, and, as
     * with updateDocuments, the caller must notify the RecyclerView.
     */
    public void updateSearchItems(ArrayList items) {
        this.items = items;
        isSearchMode = true;
        searchResultsEmpty = items.isEmpty();
    }

    public void updateAllDownloadObject(DownloadObject downloadAllObject) {
        this.downloadAllObject = downloadAllObject;
    }

    /**
     * Inner, non-static abstract class, so implementations are created against an adapter
     * instance. Each method is triggered by a header button, a switch, a search field or a
     * document-row button.
     */
    public abstract class HomeAdapterListener {
        protected abstract void openDocument(RLMDocument doc);
        protected abstract void downloadDocument(RLMDocument doc);
        protected abstract void viewDownloadedDocument(RLMDocument doc);
        protected abstract void onGeneralInfoClicked();
        protected abstract void onCompoundPdfClicked();
        protected abstract void onPrintClicked();
        protected abstract void onDownloadAllClicked();
        protected abstract void onMarketingSwitchChanged(Boolean newValue);
        protected abstract void onPreviewSwitchChanged(Boolean newValue);
        protected abstract void onFeedbackClicked();
        protected abstract void onPowerviewClicked();
        protected abstract void onWholeHouseClicked();
        protected abstract void onEnLanguageClicked();
        protected abstract void onFrLanguageClicked();

        // Search by Content filed listener
        protected abstract void searchByContent(String searchContent, EditText contentField);

        // Search by name field listener
        protected abstract void searchByName(String searchName, EditText nameField);
    }

    /**
     * Receives the tapped SearchItem when a search-result row is clicked.
     */
    public abstract class SearchContentAdapterListener {
        protected abstract void openSearchItem(SearchItem item);
    }

    /**
     * The two overloads differ only in listener type. The compiler picks one by the argument's
     * declared type, and each replaces only its own listener.
     */
    public void setOnSelectListener(HomeAdapterListener listener) {
        homeListener = listener;
    }

    public void setOnSelectListener(SearchContentAdapterListener listener) {
        searchListener = listener;
    }

    /**
     * Attached to the content search field in setupHeaderListeners. Each change passes the new
     * text and the content field to searchByContent.
     */
    protected TextWatcher contentSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // homeListener is called without a null check, so it must be set before the header's
            // field can receive input.
            homeListener.searchByContent(s.toString(), searchByContentField);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Attached to the name search field in setupHeaderListeners. Each change passes the new text
     * and the name field to searchByName.
     */
    protected TextWatcher nameSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every keystroke with no delay, passing the name field as of the header's
            // last bind.
            homeListener.searchByName(s.toString(), searchByNameField);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    };

    // View Holder for Document Rows
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView thumbnailView;
        Button openButton;
        Button downloadButton;
        ProgressBar progressBar;
        Button downloadAgainButton;

        /**
         * Looks up the document-row widgets once, so onBindDocumentHolderView can reuse them when
         * the row is recycled.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            thumbnailView = (ImageView) itemView.findViewById(R.id.image);
            openButton = (Button) itemView.findViewById(R.id.openButton);
            downloadButton = (Button) itemView.findViewById(R.id.downloadButton);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
            downloadAgainButton = (Button)itemView.findViewById(R.id.downloadAgainButton);
        }
    }


    /*View Holderfor Search results rows*/
    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView pageNumberView;
        TextView resultTextView;

        /**
         * Also used for the empty-search layout, where onBindViewHolder binds nothing.
         */
        public SearchItemViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title);
            pageNumberView = (TextView) itemView.findViewById(R.id.pageNumberTitle);
            resultTextView = (TextView)itemView.findViewById(R.id.searchContentText);
            ProgressBar progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Starts a background fetch of a search result's thumbnail into its local path. The status is
     * recorded either way, but only success triggers a full rebind, which then finds the file and
     * decodes it.
     */
    private void downloadThumb(SearchItem item) {
        ImageDownloader imageDownloader = new ImageDownloader();
        imageDownloader.downloadImage(item.getThumbFullPath(),item.getThumbURL(), new ImageDownloader.ImageListener() {
            @Override
            public void onFailure(String error) {
                // error
                Log.e("onFailure","=====");
                item.setThumbStatus(DownloadStatus.not_downloaded);
            }

            @Override
            public void onSuccess() {
                Log.e("On Success","=====");
                // success
                item.setThumbStatus(DownloadStatus.downloaded);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Document counterpart of the search-item fetch. Failure is only logged, and the row stays
     * blank until a later bind finds no file and starts another fetch.
     */
    private void downloadThumb(RLMDocument document) {
        ImageDownloader imageDownloader = new ImageDownloader();
        imageDownloader.downloadImage(document.getThumbImagePath(),document.getThumpURL(), new ImageDownloader.ImageListener() {
            @Override
            public void onFailure(String error) {
                // error
                Log.e("onFailure","=====");
            }

            @Override
            public void onSuccess() {
                Log.e("On Success","=====");
                // success
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Chooses a layout by view type. The three named cases return early, and everything else gets
     * a document row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        RecyclerView.ViewHolder vh = null;

        // Return new Header View
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            // Inflating against parent without attaching keeps the layout's own parameters, while
            // RecyclerView adds the view itself.
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_header_view, parent, false);
            vh = new HeaderViewHolder(itemView);
            return vh;
        }

        // Return a new Search View
        if (viewType == ITEM_VIEW_TYPE_SEARCH) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_row_layout, parent, false);
            vh = new SearchItemViewHolder(itemView);
            return vh;
        }

        // Return a new empty Search View
        if (viewType == ITEM_VIEW_TYPE_EMPTY_SEARCH) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_search_row, parent, false);
            vh = new SearchItemViewHolder(itemView);
            return vh;
        }

        // Return a new Document View
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row_layout, parent, false);
        vh = new MyViewHolder(itemView);
        return vh;

    }


    // Binding a document row view
    private void onBindDocumentHolderView(RecyclerView.ViewHolder holder, final int position) {
        // This cast and the RLMDocument cast below assume the list holds documents, as set by
        // updateDocuments or by the constructor with isSearchMode false.
        MyViewHolder myHolder = (MyViewHolder) holder;
        final RLMDocument doc = (RLMDocument) items.get(position);
        myHolder.nameView.setText(doc.getTitle());
        myHolder.thumbnailView.layout(0, 0, 0, 0);

        DownloadStatus downloadStaus = doc.getDownloadStatus();
        AppConstants.longInfo("downloadStaus"+ downloadStaus);
        AppConstants.longInfo("downloadProgress"+ (int) doc.getDownloadProgress());

        // There are three states. Downloading shows progress and disables the button. Downloaded
        // turns the button into a view action. Any other status offers a download.
        if (downloadStaus == DownloadStatus.downloading) {
            //Show progress bar
            myHolder.progressBar.setProgress(doc.getDownloadProgress());
            myHolder.progressBar.setVisibility(View.VISIBLE);
            myHolder.downloadButton.setText(AppContext.mcontext.getString(R.string.home_document_downloading_title));
            myHolder.downloadButton.setEnabled(false);
            myHolder.downloadAgainButton.setVisibility(View.INVISIBLE);
        } else if (downloadStaus == DownloadStatus.downloaded) {
            // Hide progress bar
            myHolder.progressBar.setVisibility(View.GONE);
            myHolder.downloadButton.setText(AppContext.mcontext.getString(R.string.home_document_downloaded_title));
            myHolder.downloadButton.setEnabled(true);
            // Show download again button if the document was updated
            if (doc.isDocumentUpdated()) {
                myHolder.downloadAgainButton.setVisibility(View.VISIBLE);
            } else {
                myHolder.downloadAgainButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // Hide progress bar
            myHolder.progressBar.setVisibility(View.GONE);
            myHolder.downloadButton.setText(AppContext.mcontext.getString(R.string.home_document_download_title));
            myHolder.downloadButton.setEnabled(true);
            myHolder.downloadAgainButton.setVisibility(View.INVISIBLE);
        }


        // Getting the thumbnail image
        Boolean imageDownloaded = new File(doc.getThumbImagePath()).exists();
        AppConstants.longInfo("imageDownloaded"+ imageDownloaded);

        if (imageDownloaded) {
            Bitmap myBitmap = android.graphics.BitmapFactory.decodeFile(doc.getThumbImagePath());

            // Wrapping the bitmap with the context's resources gives the drawable the screen
            // density.
            Drawable d = new BitmapDrawable(context.getResources(), myBitmap);
            myHolder.thumbnailView.setImageDrawable(d);
        } else {
            myHolder.thumbnailView.setImageBitmap(null);
            myHolder.thumbnailView.setVisibility(View.VISIBLE);
            downloadThumb(doc);
        }

        //Set listeners on buttons
        myHolder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind, and it is looked up in the current list
                // only when the button is tapped.
                homeListener.openDocument((RLMDocument) items.get(position));
            }
        });

        // Download button listener
        myHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RLMDocument RLMdoc = (RLMDocument) items.get(position);
                // If the document is already downloaded then simply view it
                if (RLMdoc.getDownloadStatus() == DownloadStatus.downloaded) {
                    homeListener.viewDownloadedDocument(RLMdoc);
                } else {
                    // To prevent too many rapid click at the list item
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Downloading the document
                    homeListener.downloadDocument(RLMdoc);
                }
            }
        });

        // Download again and delete resources button listener
        myHolder.downloadAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RLMDocument doc = (RLMDocument) items.get(position);
                // Local files are deleted before the download is requested again. This path has no
                // throttle.
                doc.deleteFiles();
                homeListener.downloadDocument(doc);
            }
        });
    }

    // Binding a search item row view
    private void onBindSearchItemHolderView(RecyclerView.ViewHolder holder, int position) {
        SearchItemViewHolder vh = (SearchItemViewHolder) holder;
        final SearchItem item =  (SearchItem) items.get(position);
        // Converted to text because setText with an int would be taken as a string resource id.
        String pageNumber = String.valueOf(item.getPageNumber());

        vh.titleView.setText(item.getTitle());
        vh.pageNumberView.setText(pageNumber);
        // The result text is parsed as HTML, so its markup shows as styling rather than as literal
        // tags.
        vh.resultTextView.setText(Html.fromHtml(item.getResultText()));

        Boolean imageDownloaded = new File(item.getThumbFullPath()).exists();
        AppConstants.longInfo("imageDownloaded"+ imageDownloaded);

        if (imageDownloaded) {
            Bitmap myBitmap = android.graphics.BitmapFactory.decodeFile(item.getThumbFullPath());
            vh.thumbnailView.setImageBitmap(myBitmap);
        } else {
            vh.thumbnailView.setImageBitmap(null);
            vh.thumbnailView.setVisibility(View.VISIBLE);
            downloadThumb(item);
        }

        // Tapping anywhere on the row opens the result.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchListener.openSearchItem((SearchItem) items.get(position));
            }
        });
    }

    /* Configuring search views listeners on home */
    private void setupHeaderListeners(HeaderViewHolder vh) {
        // Runs on every header bind and reapplies all header state from the adapter's fields: the
        // preview flag, the stored search fields, the switch positions, the button callbacks and
        // the save-all status.
        vh.configureTitle();
        vh.setPreviewEnabled(showpreviewmobile);

        this.searchByNameField = vh.searchByNameView;
        this.searchByContentField = vh.searchByContentView;

        // Each watcher is one shared instance. Removing it first keeps a rebound header from
        // holding two copies and firing each search twice.
        vh.searchByContentView.removeTextChangedListener(contentSearchWatcher);
        vh.searchByContentView.addTextChangedListener(contentSearchWatcher);
        vh.searchByContentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        vh.searchByNameView.removeTextChangedListener(nameSearchWatcher);
        vh.searchByNameView.addTextChangedListener(nameSearchWatcher);
        vh.searchByNameView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Restore listener after update
        vh.switchView.setOnCheckedChangeListener(null);
        vh.switchView.setChecked(contentType == HomeContentType.MARKETING);
        vh.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> homeListener.onMarketingSwitchChanged(isChecked));

        // Restore listener after update
        vh.previewSwitchView.setOnCheckedChangeListener(null);
        // PREVIEWS checks this switch and MARKETING checks the other one. Any other value leaves
        // both unchecked.
        vh.previewSwitchView.setChecked(contentType == HomeContentType.PREVIEWS);
        vh.previewSwitchView.setOnCheckedChangeListener((buttonView, isChecked) -> homeListener.onPreviewSwitchChanged(isChecked));

        vh.generalInfoButton.setOnClickListener(v -> homeListener.onGeneralInfoClicked());
        vh.wholeHouseButton.setOnClickListener(v -> homeListener.onWholeHouseClicked());
        vh.powerviewButton.setOnClickListener(v -> homeListener.onPowerviewClicked());
        vh.feedbackButton.setOnClickListener(v -> homeListener.onFeedbackClicked());
        vh.downloadAllButton.setOnClickListener(v -> homeListener.onDownloadAllClicked());
        vh.compoundPDFButton.setOnClickListener(v -> homeListener.onCompoundPdfClicked());
        vh.printButton.setOnClickListener(v -> homeListener.onPrintClicked());
        vh.enLanguageButton.setOnClickListener(v -> homeListener.onEnLanguageClicked());
        vh.frLanguageButton.setOnClickListener(v -> homeListener.onFrLanguageClicked());

        // --- Compound Pdf (views are hidden)
        DownloadStatus compoundPdfStatus = combinedPdf != null ? combinedPdf.getDownloadStatus() : DownloadStatus.not_downloaded;

        // The compound-PDF and print controls are hidden whatever their status.
        vh.compoundPDFButton.setVisibility(View.GONE);
        vh.printButton.setVisibility(View.GONE);
        vh.compoundPDFProgressBar.setVisibility(View.GONE);
        vh.printButton.setVisibility(View.GONE);

        // --- Save All
        DownloadStatus allDownlaodStatus = downloadAllObject != null ? downloadAllObject.downloadStatus : DownloadStatus.not_downloaded;
        // While downloading, the bar shows progress and the disabled button is drawn at alpha 190
        // of 255. Any other status hides the bar, restores full opacity and re-enables the button.
        if (allDownlaodStatus == DownloadStatus.downloading) {
            vh.downloadAllProgressBar.setProgress(downloadAllObject.progress);
            vh.downloadAllProgressBar.setVisibility(View.VISIBLE);
            vh.downloadAllButton.setText("DOWNLOADING...");
            vh.downloadAllButton.setEnabled(false);
            vh.downloadAllButton.getBackground().setAlpha(190);
        } else {
            allDownlaodStatus = DownloadStatus.downloaded;
            vh.downloadAllProgressBar.setVisibility(View.GONE);
            vh.downloadAllButton.setText("SAVE ALL OFFLINE");
            vh.downloadAllButton.setEnabled(true);
            vh.downloadAllButton.getBackground().setAlpha(255);
        }
    }

    // Binding the view holder DEPENDING ON the type of the view
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Position 0 gets the header. With an empty list, the only other position is the
        // empty-state row, which needs no binding.
        if (isHeader(position)) {
            setupHeaderListeners((HeaderViewHolder) holder);
            return;
        }
        else if(items.isEmpty()){
            return;
        }

        // Data rows map to list index position - 1, so adapter position 3 binds items.get(2).
        if (isSearchMode) {
            if (!searchResultsEmpty) {
                onBindSearchItemHolderView(holder, position - 1);
            }
        } else {
            onBindDocumentHolderView(holder, position - 1);
        }
    }

    // Number of items viewable
    @Override
    public int getItemCount() {
        // An empty list gives a count of 2, the header and the empty-state row. Otherwise the
        // count is the header plus one row per item, so 5 documents give 6.
        if(items.isEmpty()){
            // always 2 at least (ie) TopView and the empty list item
            return 2;
        }

        if (isSearchMode) {
            // + 1 represents the header view
            return items.size() + 1;
        }

        // + 1 represents the header view
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
        if (isHeader(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        // An empty list yields the empty-search type even outside search mode, so both modes share
        // that empty-state row.
        if(items.isEmpty()){
            return ITEM_VIEW_TYPE_EMPTY_SEARCH;
        }
        if (!isSearchMode) {
            // Return document view type
            return ITEM_VIEW_TYPE_DOCUMENT;
        }
        // Return search item view type
        return ITEM_VIEW_TYPE_SEARCH;
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    public boolean isEmptyResult(int position) {
        // True only for position 1 of an empty list, which is the empty-state row.
        return items.isEmpty() && position == 1;
    }
}
