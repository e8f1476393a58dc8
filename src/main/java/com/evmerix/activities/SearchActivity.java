/*
 * Runs a server-side search inside one document, identified by the "document_id" extra. A UI-less
 * SearchFragment, found again by its tag, performs the search and reports back through
 * SearchCallback. The activity shows a progress dialog while it waits, reloads the list from the
 * fragment's items on success, and shows an alert on failure. Picking a result returns RESULT_OK
 * with "page_no", and back returns RESULT_CANCELED; both remove the fragment first. The Realm
 * instance is opened in the constructor and closed in onDestroy.
 */
package com.evmerix.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;

import com.evmerix.R;
import com.evmerix.adapter.SearchListAdapter;
import com.evmerix.ds.Document;
import com.evmerix.ds.SearchItem;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.fragments.SearchFragment;

import io.realm.Realm;

public class SearchActivity extends BaseActivity implements SearchFragment.SearchCallback {

    /**
     * Tag used to find an existing fragment, so a recreated activity reuses it instead of adding a
     * second one.
     */
    private static final String SEARCH_FRAGMENT = "search_fragment";

    private ListView mListView;
    private SearchListAdapter mAdapter;

    private SearchView mSearchView;

    /**
     * Carries only the doc ID taken from the intent; the search is run against it.
     */
    private Document mDocument;
    Realm realm;
    private SearchFragment mSearchFragment;

    /**
     * Removes the search fragment, then hands the chosen page number back to the caller and
     * closes.
     */
    private void goBackToDocumentDetails(int pageNo) {
        removeFragment();
        Intent intent = new Intent();
        intent.putExtra("page_no", pageNo);
        setResult(RESULT_OK, intent);
        finish();
    }
    public SearchActivity() {
        // Opened at construction so it is ready before onCreate queries it; onDestroy closes it,
        // pairing one close with each instance.
        realm = Realm.getDefaultInstance();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
    /**
     * Reuses a fragment already registered under SEARCH_FRAGMENT. Otherwise it adds a new one with
     * only a tag and no container view.
     */
    private void initializeFragments() {
        FragmentManager fragManager = getSupportFragmentManager();

        mSearchFragment = (SearchFragment) fragManager.findFragmentByTag(SEARCH_FRAGMENT);

        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            fragManager.beginTransaction().add(mSearchFragment, SEARCH_FRAGMENT).commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void reloadListView() {
        mAdapter.clear();
        if(mSearchFragment!=null&&mSearchFragment.getSearchItems()!=null) {
            if (mSearchFragment.getSearchItems().size() > 0) {
                mAdapter.addAll(mSearchFragment.getSearchItems());

            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks the fragment up by tag rather than trusting the field, then drops the field so
     * searchForQuery stops using the removed fragment.
     */
    private void removeFragment() {
        FragmentManager fragManager = getSupportFragmentManager();

        mSearchFragment = (SearchFragment) fragManager.findFragmentByTag(SEARCH_FRAGMENT);

        if (mSearchFragment != null) {
            fragManager.beginTransaction().remove(mSearchFragment).commit();
            mSearchFragment = null;
        }
    }

    /**
     * Offline shows the connectivity alert. Without a fragment nothing happens. Otherwise a
     * progress dialog opens, which onSearchSuccess or onSearchFailure later hides.
     */
    private void searchForQuery(String text) {
        if (isNetworkConnected() == true) {
            if (mSearchFragment == null) return;
            showProgressDialog("Loading..");
            mSearchFragment.search(text, mDocument);
        } else {
            showOfflineAlert();
        }
    }

    private void showOfflineAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("No Connectivity");
        alertDialog
                .setMessage("Without an internet connection this application has limited functionality. Please connect to the internet and click OK");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    public boolean isNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Removes the fragment and sets RESULT_CANCELED before the default back handling closes
        // the activity.
        removeFragment();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        setTitleView();
        String documentId=getIntent().getStringExtra("document_id");
        RLMDocument rlmDocument=realm.where(RLMDocument.class).equalTo("mDocID",documentId).findAll().first();
        mDocument=new Document();
        // Only the ID is copied into mDocument; the search needs nothing else from the stored
        // record.
        mDocument.setDocID(documentId);

        mListView = (ListView) findViewById(R.id.id_search_listview);
        mSearchView = (SearchView) findViewById(R.id.id_search_view);


        ImageView back_button = (ImageView) findViewById(R.id.iv_back);
        back_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SearchActivity.this.finish();
            }
        });
        // Opens the search field expanded and focused, so the user can type straight away.
        mSearchView.setIconified(false);
        mSearchView.setFocusable(true);
        mSearchView.requestFocus();



        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
        // Recolors the query text to black, guarded in case the text view is not found inside the
        // SearchView.
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.black));
        }



        initializeFragments();

        mAdapter = new SearchListAdapter(this, 0);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                SearchItem searchItem = (SearchItem) adapterView.getAdapter().getItem(pos);
                // The tapped item's page number becomes the "page_no" result.
                goBackToDocumentDetails(searchItem.getPageNumber());
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchForQuery(mSearchView.getQuery().toString());

                // Drops focus from the field after a submit.
                mSearchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps the default handling; searches run only on submit, not
                // while typing.
                return false;
            }
        });

        reloadListView();
    }

    @Override
    public void onSearchAttach() {
        // Shows the same progress dialog that searchForQuery opens, and the success and failure
        // callbacks hide it.
        showProgressDialog("Loading..");
    }

    @Override
    public void onSearchFailure(String error) {
        // Both branches hide the dialog. With no network the connectivity alert is shown;
        // otherwise the failure is reported as a server error.
        if (isNetworkConnected() == false) {
            hideProgressDialog();
            showOfflineAlert();
        } else {
            hideProgressDialog();
            showDismissiveAlerts("Failed to get response from server", false);
        }
    }

    @Override
    public void onSearchSuccess() {
        // Copies the fragment's new results into the list before hiding the dialog.
        reloadListView();
        hideProgressDialog();
        mSearchView.clearFocus();
    }

    @Override
    @SuppressLint("InflateParams")
    public void setTitleView() {
        View titleView = LayoutInflater.from(this).inflate(R.layout.home_title_layout, null);
        TextView title = (TextView) titleView.findViewById(R.id.id_title_textview);
        TextView editionName = (TextView) titleView.findViewById(R.id.id_my_edition_textview);

        title.setText("Search");
        editionName.setVisibility(View.INVISIBLE);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(titleView);
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        }
    }
}
