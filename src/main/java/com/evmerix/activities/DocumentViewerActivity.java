/*
 * Shows one downloaded document in a ViewPager, with a horizontal thumbnail strip and a toolbar
 * for table of contents, bookmarks, search and sharing. Three numberings meet here: gotoPage takes
 * 1-based page numbers, the document's page list uses 0-based indices, and the pager uses items;
 * in landscape, item 0 holds index 0 and each later item k holds indices 2k-1 and 2k.
 * getCurrentPage, itemOfPage and gotoPage convert between them. Page images are fetched by a
 * headless fragment that reports back through the download callbacks, which record thumbnail
 * status in Realm and pass results to the page fragment when it lies within one item of the
 * current one. The current page and whether the share popup was open are saved in
 * onSaveInstanceState and restored in onCreate and onResume.
 */
package com.evmerix.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.evmerix.R;
import com.evmerix.adapter.ContextMenuAdapter;
import com.evmerix.adapter.DocumentPagerAdapter;
import com.evmerix.adapter.PageThumbAdapter;
import com.evmerix.core.AppConstants;
import com.evmerix.core.AppContext;
import com.evmerix.customviews.ContextMenuItem;
import com.evmerix.ds.Size;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.fragments.DocumentFragment;
import com.evmerix.fragments.PageImageDownloaderFragment;
import com.evmerix.fragments.PageLinkDownloaderFragment;
import com.evmerix.utils.BitmapUtils;
import com.evmerix.utils.FacebookUtils;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.viewModels.DocumentViewierViewModel;
import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;

import io.realm.Realm;
import io.realm.RealmList;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives image download results from PageImageDownloaderFragment through the two
 * onPageImageDownload callbacks.
 */
public class DocumentViewerActivity extends BaseActivity implements PageImageDownloaderFragment.PageImageDownloadCallback {

    /**
     * Request codes 1 (search), 2 (this one) and 3 (table of contents) differ, so onActivityResult
     * can tell the results apart; any code it does not handle reaches gotoPage(-1), which does
     * nothing.
     */
    public static int FACEBOOK_AUTH_REQUEST_CODE = 2;
    FacebookUtils facebookUtils;

    /**
     * Tag under which the headless download fragment is added, so a re-created activity finds the
     * existing fragment instead of adding a second one.
     */
    private static final String IMAGE_DOWNLOAD_FRAGMENT = "page_image_download_fragment";

    private static final String LINK_DOWNLOAD_FRAGMENT = "link_download_fragment";

    /**
     * Loaded once in onCreate; the page list in getDetails().getPages() is indexed from 0 and is
     * the source for the thumbnail adapter, sharing and state saving.
     */
    private RLMDocument mDocument;

    private DocumentPagerAdapter mPagerAdapter;

    private ViewPager mPager;

    private HListView mListview;

    private ImageView mTileButton, mBookmarksButton, mSearchButton, mTOCButton;

    private PopupWindow mShareWindow;

    private PageImageDownloaderFragment mImageDownloadFragment;

    private PageLinkDownloaderFragment mLinkDownloadFragment;

    private static int SEARCH_REQUEST_CODE = 1;

    private static final int PICK_TOC_REQUEST = 3;

    /**
     * Set from saved state when the share popup was open before re-creation; onResume reopens the
     * popup and clears the flag.
     */
    private boolean shouldShowPopup;

    private DocumentViewierViewModel viewModel;

    /**
     * Used both as the tweet text and as the Pinterest description.
     */
    private String mTwitterMessage = "I would like for you to view this digital edition.";

    /**
     * Passed to Pinterest as the pin's link, exactly as written.
     */
    private String mAppURL = "http://play.google.com/store/apps/details?id=";

    /**
     * Opened when the activity object is built and closed in onDestroy; the download callbacks
     * write page status through it, so it must stay open while downloads can still report back.
     */
    Realm realm = Realm.getDefaultInstance();

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_view);

        // "selectedPage" is read as a 1-based page number and defaults to 0; it is only used on a
        // first start.
        String documentID = getIntent().getStringExtra("document_id");
        Integer currentpage = getIntent().getIntExtra("selectedPage", 0);
        viewModel = new ViewModelProvider(this).get(DocumentViewierViewModel.class);
        facebookUtils = new FacebookUtils(this);
        // Every later step reads mDocument, so it must be loaded before the toolbar, thumbnails
        // and pager are set up.
        mDocument = viewModel.getDocumentByID(documentID);

        // Must run before the thumbnail adapter is built, because a missing thumbnail calls
        // downloadImage, which uses mImageDownloadFragment.
        initializeFragments();
        setTitleBarView();
        setToolbar();

        mListview = (HListView) findViewById(R.id.id_thumb_listview);
        ArrayAdapter<RLMPage> adapter = new PageThumbAdapter(this, 0, new PageThumbAdapter.PageThumbAdapterListener() {

            @Override
            protected void onThumbMissing(RLMPage page) {
                // Thumbnail URL is the document base URL plus "/" plus the thumbnail file name,
                // saved to the page's thumbnail path; true marks it as a thumbnail download so the
                // callbacks update the strip.
                downloadImage(page,
                        mDocument.getBaseURL() + "/" + page.getThumbImageName(),
                        page.getThumbImagePath(),
                        true);
            }

        });
        // Adapter positions match 0-based page indices, which reloadSingleRow and the click
        // handler rely on.
        adapter.addAll(mDocument.getDetails().getPages());

        mListview.setDividerWidth(5);
        mListview.setAdapter(adapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the tile button toggles the strip; the strip is visible while it can be
                // clicked, so this hides it before jumping.
                if (mTileButton != null) {
                    mTileButton.performClick();
                }
                // Converts the 0-based row position into the 1-based page number that gotoPage
                // expects, e.g. row 4 opens page 5.
                gotoPage(position + 1);
            }
        });

        mListview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListview.setSelector(android.R.color.darker_gray);

        mPager = (ViewPager) findViewById(R.id.id_view_pager);
        mPagerAdapter = new DocumentPagerAdapter(getSupportFragmentManager(), this.mDocument);
        mPager.setAdapter(mPagerAdapter);

        if (savedInstanceState != null) {
            // The saved value is a 0-based page index, so adding 1 gives the page number; e.g.
            // index 5 in portrait gives gotoPage(6) and item 5, and in landscape index 3 gives
            // gotoPage(4) and item 2. Index 0 and a missing value skip the jump.
            int pageNo = savedInstanceState.getInt("page", -1);
            if (pageNo > 0){
                gotoPage(pageNo+1);
            }
            shouldShowPopup = savedInstanceState.getBoolean("share_showing", false);
        }

        // Registered before the first gotoPage and removed in onDestroy, so broadcasts reach this
        // activity only while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("ShowDocumentPage"));

        // Only on the first start: a re-created activity keeps the page restored above.
        if (savedInstanceState == null)
            gotoPage( currentpage );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing animation slides back the opposite way
        // from the slide used to open screens.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before Realm closes, so a late broadcast cannot trigger page
        // work against a closed instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        realm.close();
        super.onDestroy();
    }

    // Jumps to the page sent with a "ShowDocumentPage" broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int page = intent.getIntExtra("documentPage", -1);

            // When the extra is missing, -1 reaches gotoPage, which ignores negative numbers.
            gotoPage(page);
        }
    };

    /**
     * Attaches the headless image download fragment, reusing one already registered under its tag
     * after re-creation. The add is committed asynchronously, but the field is set right away, so
     * downloadImage can call it immediately.
     */
    private void initializeFragments() {
        FragmentManager fm = getSupportFragmentManager();

        mImageDownloadFragment = (PageImageDownloaderFragment) fm.findFragmentByTag(IMAGE_DOWNLOAD_FRAGMENT);
        if (mImageDownloadFragment == null) {
            mImageDownloadFragment = new PageImageDownloaderFragment();
            fm.beginTransaction().add(mImageDownloadFragment, IMAGE_DOWNLOAD_FRAGMENT).commit();
        }
    }

    @SuppressLint("InflateParams")
    private void setTitleBarView() {

        // The action bar is hidden because the layout supplies its own toolbar views, set up in
        // setToolbar.
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        }
    }

    private void setToolbar() {
        ImageView homeButton = (ImageView) findViewById(R.id.iv_back);
        mTileButton = (ImageView) findViewById(R.id.iv_pdfView);
        mBookmarksButton = (ImageView) findViewById(R.id.iv_bookmarks);
        mTOCButton = (ImageView) findViewById(R.id.iv_toc);
        mSearchButton = (ImageView) findViewById(R.id.iv_search);

        mTileButton.setVisibility(View.VISIBLE);
        mBookmarksButton.setVisibility(View.VISIBLE);
        mTOCButton.setVisibility(View.VISIBLE);
        mSearchButton.setVisibility(View.VISIBLE);

        registerForContextMenu(mBookmarksButton);

        // The home icon is looked up by resource name at run time rather than by a compiled
        // constant.
        int resId = getResources().getIdentifier("iv_home", "drawable", getPackageName());
        homeButton.setImageResource(resId);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mTileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state doubles as the strip's visibility flag: selected means the
                // strip is showing.
                if (mTileButton.isSelected()) {
                    mListview.setVisibility(View.GONE);
                    mTileButton.setSelected(false);
                } else {
                    mListview.setVisibility(View.VISIBLE);
                    mTileButton.setSelected(true);
                }
            }
        });


        mBookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(DocumentViewerActivity.this, BookmarksActivity.class);
                // The bookmarks screen receives the document ID and the pager item position; the
                // two numbers match only in portrait, where each item shows one page.
                i.putExtra("documentID", mDocument.getDocID());
                i.putExtra("currentPage", mPager.getCurrentItem());
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        setupTOC();
        findViewById(R.id.iv_share).setOnClickListener(view -> showSharePopup(view));

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchView();
            }
        });
    }

    private void setupTOC(){
        // tocType 0 hides the button, 1 jumps to a page inside the document, and 2 opens a
        // separate table-of-contents screen; any other value shows the button but makes clicks do
        // nothing.
        int tocType = mDocument.getDetails().getTocType();
        boolean hasTOC = (tocType != 0);
        mTOCButton.setVisibility( hasTOC ? View.VISIBLE : View.GONE );
        mTOCButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( tocType == 1){  // Page based TOC
                    // tocPage goes straight to gotoPage, so it is treated as a 1-based page
                    // number.
                    int tocPage = mDocument.getDetails().getTocPage();
                    gotoPage(tocPage);
                }
                else if( tocType == 2){  // TOC shown in its own screen
                    Intent i = new Intent(DocumentViewerActivity.this, TOCActivity.class);
                    i.putExtra("documentID", mDocument.getDocID());
                    // The chosen page comes back as "page_no" in onActivityResult under
                    // PICK_TOC_REQUEST.
                    startActivityForResult(i, PICK_TOC_REQUEST);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
    }

    /**
     * Returns the first activity that can handle the intent and whose class name contains the
     * label as a case-sensitive substring, or null when none matches; callers treat null as "app
     * not installed".
     */
    private ComponentName getActivityName(String label, Intent share) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            if (ri.activityInfo.name.contains(label)) {
                return new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
            }
        }
        return null;
    }

    @SuppressLint("InflateParams")
    private void showSharePopup(View v) {
        // A new window is built on each call and kept in mShareWindow so onSaveInstanceState can
        // dismiss it and record that it was open.
        mShareWindow = new PopupWindow(this);

        LayoutInflater inflater = getLayoutInflater();
        View contextView = inflater.inflate(R.layout.share_popup_list_layout, null);
        ListView listView = (ListView) contextView.findViewById(R.id.listView_context_menu);

        ArrayList<ContextMenuItem> itemsList = new ArrayList<ContextMenuItem>();
        // Item order here fixes the position numbers used in the click handler below (0 Email to 4
        // Print); reordering one requires reordering the other.
        itemsList.add(new ContextMenuItem(getResources().getDrawable(R.drawable.email), "Email"));
        itemsList.add(new ContextMenuItem(getResources().getDrawable(R.drawable.facebook), "Facebook"));
        itemsList.add(new ContextMenuItem(getResources().getDrawable(R.drawable.twitter), "Twitter"));
        itemsList.add(new ContextMenuItem(getResources().getDrawable(R.drawable.pinterest), "Pinterest"));
        itemsList.add(new ContextMenuItem(getResources().getDrawable(R.drawable.print), "Print"));

        listView.setAdapter(new ContextMenuAdapter(this, itemsList));
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // The popup is dismissed before the chosen action starts, so it does not stay over
                // the next screen or dialog.
                mShareWindow.dismiss();
                if (i == 0) {
                    shareViaEmail();
                } else if (i == 1) {
                    postToFacebook();
                } else if (i == 2) {
                    shareViaTwitter();
                } else if (i == 3) {
                    shareViaPinterest();
                }else if (i == 4) {
                    printPage();
                }
            }
        });

        // Focusable and outside-touchable with wrapped size; shown centred over the given view.
        mShareWindow.setFocusable(true);
        mShareWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mShareWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mShareWindow.setOutsideTouchable(true);
        mShareWindow.setContentView(listView);
        mShareWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private void postToFacebook() {
        RLMPage currentPage = getCurrentPage(mPager.getCurrentItem());
        // Shares the web URL of the current page's normal-size image, built as base URL, "/", then
        // the image name.
        facebookUtils.shareToFacebook(mDocument.getBaseURL() + "/" + currentPage.getNormalImageName());
    }

    private void shareViaPinterest() {
        RLMPage currentPage = getCurrentPage(mPager.getCurrentItem());

        // The pin uses the remote image URL of the current page, mTwitterMessage as description
        // and mAppURL as link; onComplete and onException both report back through a dismissible
        // alert.
        PinIt pinIt = new PinIt();
        pinIt.setImageUrl(mDocument.getBaseURL() + "/" + currentPage.getNormalImageName());
        pinIt.setDescription(mTwitterMessage);
        pinIt.setUrl(mAppURL);
        pinIt.setListener(new PinItListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(boolean completed) {
                showDismissiveAlerts(completed ? "Shared to Pinterest!" : "Share Failed!", false);
            }

            @Override
            public void onException(Exception e) {
                showDismissiveAlerts("Failed to pin : " + e.getLocalizedMessage(), false);
            }
        });
        pinIt.doPinIt(this);

    }

    private void shareViaTwitter() {
        RLMPage currentPage = getCurrentPage(mPager.getCurrentItem());

        try {
            // The Twitter activity is found with a text/plain query, then the type is switched to
            // image/jpeg so the local full-size image file is sent with the text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            ComponentName comp = getActivityName("twitter", intent);
            // Throwing here sends a missing app down the same fallback path as a failed
            // startActivity.
            if (comp == null)
                throw new ActivityNotFoundException();

            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentPage.getFullImagePath())));
            intent.setComponent(comp);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mTwitterMessage));
            startActivity(intent);

        } catch (Exception e) {
            // Fallback for any exception above: opens the web tweet page, putting the message and
            // the page image URL directly into the query string.
            String tweetUrl = "https://twitter.com/intent/tweet?text=" + mTwitterMessage
                    + "&url=" + mDocument.getBaseURL() + "/" + currentPage.getNormalImageName();
            Uri uri = Uri.parse(tweetUrl);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    private void shareViaEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle email; the HTML body is turned
        // into styled text by Html.fromHtml before it goes into EXTRA_TEXT.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<!DOCTYPE html> <html lang=\"en\"> <head> <meta charset=\"UTF-8\"> <title>Sample Company Document</title> </head> <body> <center> <table style=\"width: 600px; margin:0 auto\" cellpadding=\"0\" cellspacing=\"0\"> <tr> <td> <table> <tr> <td> <img src=\"https://www.media.example/sites/media.example/files/header-600x123.jpg\" alt=\"Sample Company\" style=\"display: block;width: 600px;height: 123px;\">\t</td> </tr> </table> <table style=\"padding:40px 0px;\"> <tr> <td style=\"width: 50px;\"> </td> <td> <p style=\"font-family: 'Open Sans', Helvetica, Arial, sans-serf;text-align: justify; font-style: 14px;\">View this shared article from the Sample Company Manufacturing Excellence.  Download the official app of SAMPLEcompany Manufacturing Excellence \u2013 \"Sample Company\" to access the  manufacturing excellence. </p> </td> <td style=\"width: 50px;\"> </td> </tr> </table> <center> <table> <tr> <td> <img src=\"https://www.media.example/sites/media.example/files/logo-235x98-02.jpg\" alt=\"\" style=\"display: block; width: 235px; height: 98px;\" alt=\"Sample Company\"> </td> </tr> </table> </center> <center> <table> <tr> <td> <a href=\"https://itunes.apple.com/us/app/sample-app/id0000000000?mt=8\" target=\"_blank\"><img src=\"https://www.media.example/sites/media.example/files/icon-148x40-02.jpg\" alt=\"Download Here\" style=\"display: block;width:148px;height: 40px; \"></a> </td> </tr> </table> </center> <center> <table style=\"padding-top: 40px;\"> <tr> <td> <img src=\"https://www.media.example/sites/media.example/files/footer-558x278.jpg\" style=\"display: block;width: 558px;height: 278px;\" a\"\n"));

        startActivity(Intent.createChooser(intent, "Send Email"));

    }

    /**
     * Maps a pager item to its page: in portrait the item is the index, in landscape item 0 is
     * index 0 and item k is index 2k-1, the left page of its pair; e.g. item 3 gives index 5.
     * itemOfPage is the reverse mapping.
     */
    private RLMPage getCurrentPage(int currentPage) {
        if (AppContext.mIsPortrait) {
            return mDocument.getDetails().getPages().get(currentPage);
        }

        if (currentPage == 0) {
            return mDocument.getDetails().getPages().get(0);
        }

        int pageNumber = (currentPage * 2) - 1;
        return mDocument.getDetails().getPages().get(pageNumber);
    }

    private void showOfflineAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("No Connectivity");
        alertDialog.setMessage("Without an internet connection this application has limited functionality. Please connect to the internet and click OK");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    private void showSearchView() {
        // Search is only opened when online; its chosen page returns through onActivityResult
        // under SEARCH_REQUEST_CODE.
        if (isNetworkConnected()) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("document_id", mDocument.getDocID());
            this.startActivityForResult(intent, SEARCH_REQUEST_CODE);
        } else {
            showOfflineAlert();
        }
    }

    /**
     * Redraws one thumbnail row in place by passing its existing child view back to the adapter's
     * getView, without refreshing the whole list. Rows off screen are skipped because they will be
     * bound again when scrolled into view.
     */
    private void reloadSingleRow(int indexOfObject) {

        int firstListItemPosition = mListview.getFirstVisiblePosition();
        int lastListItemPosition = mListview.getLastVisiblePosition();

        if (indexOfObject < firstListItemPosition || indexOfObject > lastListItemPosition) {
            return; // just return if row is not visible
        } else {
            // Children are numbered from the first visible row, e.g. first visible 10 and index 12
            // gives child 2.
            int childIndex = indexOfObject - firstListItemPosition;
            View child = mListview.getChildAt(childIndex);
            if( mListview.getAdapter() != null ){
                mListview.getAdapter().getView(indexOfObject, child, mListview);
            }
        }
    }

    @Override
    public void onPageImageDownloadSuccess(RLMPage page, boolean thumb) {
        AppConstants.longInfo("onPageImageDownloadSuccess");

        // A thumbnail success is recorded in Realm inside a transaction, because managed objects
        // can only be changed inside one.
        if (thumb) {
            realm.executeTransaction(realm -> page.setThumbStatus(com.evmerix.core.Enum.DownloadStatus.downloaded ));
        } else {
            // Full images are passed only to a page fragment near the current item; getActivity()
            // being non-null confirms the fragment is still attached before it is updated.
            int pageNumber = mDocument.getDetails().getPages().indexOf(page);
            if (isVisibleFragment(pageNumber)) {
                DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, itemOfPage(pageNumber));
                if (fragment.getActivity() != null)
                    fragment.downloadImageSuccess(page, thumb);
            }
        }

        if (thumb) {
            // The row is redrawn after the status write so the adapter sees the downloaded state.
            reloadSingleRow(mDocument.getDetails().getPages().indexOf(page));
        }

    }

    @Override
    public void onPageImageDownloadFailure(String errorMessage, RLMPage page, boolean thumb) {
        AppConstants.longInfo("onPageImageDownloadFailure" + errorMessage);
        // Failed downloads reset the matching status to not_downloaded in Realm.
        if (thumb) {
            realm.executeTransaction(realm -> page.setThumbStatus(com.evmerix.core.Enum.DownloadStatus.not_downloaded ));
        } else {
            realm.executeTransaction(realm -> page.setFullStatus(com.evmerix.core.Enum.DownloadStatus.not_downloaded ));
        }

        // Unlike success, failures of both kinds are passed to the nearby page fragment.
        int pageNumber = mDocument.getDetails().getPages().indexOf(page);
        if (isVisibleFragment(pageNumber)) {
            DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, itemOfPage(pageNumber));
            if (fragment.getActivity() != null)
                fragment.downloadImageFailure(page, thumb);
        }

    }

    /**
     * Starts a download in the headless fragment; the result returns asynchronously through
     * onPageImageDownloadSuccess or onPageImageDownloadFailure.
     */
    public void downloadImage(RLMPage page, String URL, String destinationPath, boolean thumb) {
        mImageDownloadFragment.downloadPageImage(destinationPath, URL, page, thumb);
    }

    /**
     * True when the page lies within one pager item of the current one (difference -1, 0 or 1). In
     * landscape the page index is mapped to its item first, e.g. index 7 maps to item 4.
     */
    private boolean isVisibleFragment(int pageNumber) {

        if (AppContext.mIsPortrait) {
            if (pageNumber - mPager.getCurrentItem() > -2 && pageNumber - mPager.getCurrentItem() < 2)
                return true;
        } else {
            pageNumber = itemOfPage(pageNumber);
            if (pageNumber - mPager.getCurrentItem() > -2 && pageNumber - mPager.getCurrentItem() < 2)
                return true;
        }
        return false;
    }

    /** The pager item showing the 0-based page index, paired as in getCurrentPage. */
    private int itemOfPage(int pageIndex) {
        // E.g. in landscape index 5 gives (5+1)/2 = 3, and index 6 gives 3 too, matching
        // getCurrentPage's pairing.
        return AppContext.mIsPortrait ? pageIndex : (pageIndex + 1) / 2;
    }

    @Override
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts the device as online whenever an active network is reported; its connection state
        // is not checked.
        return activeNetwork != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays -1 unless a search or table-of-contents result supplies a page, so other request
        // codes end in a no-op gotoPage.
        int pageNo = -1;
        if (requestCode == SEARCH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    pageNo = data.getIntExtra("page_no", -1);
                    // A page number of 0 or less, or a missing extra, cancels the jump; a
                    // RESULT_OK with no data leaves -1, which gotoPage ignores.
                    if (pageNo <= 0)
                        return;
                }
            } else
                return;
        } else if (requestCode == PICK_TOC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    pageNo = data.getIntExtra("page_no", -1);
                    if (pageNo <= 0)
                        return;
                }
            } else
                return;
        }

        gotoPage(pageNo);
    }



    /**
     * Takes a 1-based page number; negative values are ignored. In portrait page n is item n-1; in
     * landscape it is item n/2, e.g. pages 4 and 5 both map to item 2. The current fragment's
     * links are then refreshed when the page lies near the new item.
     */
    public void gotoPage(int pageNo) {
        if (pageNo < 0)
            return;

        if (AppContext.mIsPortrait)
            mPager.setCurrentItem(pageNo - 1, false);
        else
            mPager.setCurrentItem(pageNo / 2, false);

        // pageNo - 1 turns the page number back into the 0-based index that isVisibleFragment
        // expects.
        if (isVisibleFragment(pageNo - 1)) {
            DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());
            if (fragment.getActivity() != null)
                fragment.updateLinks();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The open popup is dismissed and only a flag is saved; onCreate reads it back and
        // onResume reopens the popup.
        if (mShareWindow != null && mShareWindow.isShowing()) {
            mShareWindow.dismiss();
            outState.putBoolean("share_showing", true);
            mShareWindow = null;
        }

        // Saves the 0-based index of the page shown by the current item, which onCreate turns back
        // into a page number.
        outState.putInt("page", mDocument.getDetails().getPages().indexOf(getCurrentPage(mPager.getCurrentItem())));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldShowPopup) {
            // The 500 ms delay lets the restored layout settle before the share button is clicked
            // to rebuild the popup.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.iv_share).performClick();
                    shouldShowPopup = false;
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void downloadLink(RLMPage page) {

        AppConstants.longInfo("Load links for: " + page.getDocID());
        // Requests links and videos for one page; the result arrives through LiveData observed
        // under this activity's lifecycle.
        viewModel.loadLinks(mDocument.getCatalogName(),
                page.getDocID(),
                page.getPageIndex(),
                page.getVersion()).observe(this, new Observer<DataWrapper<Map<String, RealmList>>>() {
            @Override
            public void onChanged(@Nullable DataWrapper<Map<String, RealmList>> mapDataWrapper) {
                if (mapDataWrapper.getData() != null){
                    Map<String, RealmList> linksAndVideos = mapDataWrapper.getData();
                    RealmList links = linksAndVideos.get("links");
                    RealmList videos = linksAndVideos.get("videos");

                    // Both lists are stored on the page by its page ID before any fragment is
                    // told, so the fragment reads saved data.
                    viewModel.saveLinksToPage(links, page.getPageID());
                    viewModel.saveVideosToPage(videos, page.getPageID());

                    // pageIndex is treated as 1-based and turned into a 0-based index, with 0 as
                    // the lower bound.
                    Integer pageNumber = page.getPageIndex() - 1;
                    if(pageNumber < 0){
                        pageNumber = 0;
                    }
                    // Fragments further than one item from the current one are skipped.
                    if (!isVisibleFragment(pageNumber)) {
                        return;
                    }

                    Intent intent = new Intent( "linkLoaded" );
                    intent.putExtra("pageIndex", pageNumber);
                    DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, itemOfPage(pageNumber));
                    if (fragment.getActivity() == null)
                        return;

                    // Passes null and the page index, so the fragment reads the saved links
                    // itself.
                    fragment.downloadLinkSuccess(null, pageNumber);

                }else if(mapDataWrapper.getThrowable() != null){
                    // An error notifies the fragment in the same way as success, but saves nothing
                    // first.
                    Integer pageNumber = page.getPageIndex() - 1;
                    if(pageNumber < 0){
                        pageNumber = 0;
                    }
                    if (!isVisibleFragment(pageNumber)) {
                        return;
                    }

                    Intent intent = new Intent( "linkLoaded" );
                    intent.putExtra("pageIndex", pageNumber);
                    DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, itemOfPage(pageNumber));
                    if (fragment.getActivity() == null)
                        return;
                    fragment.downloadLinkSuccess(null, pageNumber);
                }
            }
        });
    }


    @Override
    public void gotoLink(String url) {
        // Opens the link inside the app's own web view screen.
        Intent intent = new Intent(this, AppWebViewActivity.class);
        intent.putExtra("url", url);
        this.startActivity(intent);
    }

    public void printPage(){
        RLMPage currentPage = getCurrentPage(mPager.getCurrentItem());
        // The full-size image is decoded at the pager's current size, so printing needs a laid-out
        // pager and a downloaded full image.
        Bitmap bitmap = BitmapUtils.decodeFile(currentPage.getFullImagePath(), new Size(mPager.getWidth(), mPager.getHeight()), false);
        PrintHelper photoPrinter = new PrintHelper(this);
        PrintHelper.systemSupportsPrint();
        // PrintHelper opens the system print dialog for the bitmap, using "test print" as the job
        // name.
        photoPrinter.printBitmap("test print", bitmap);
    }
}
