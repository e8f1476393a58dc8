/*
 * Runs a keyword search on a document through APISearchDocument and keeps the results in this
 * retained fragment, so they survive activity re-creation. A search sets the running flag. Either
 * listener branch clears it, then reports to the attached activity, which reads the results
 * through getSearchItems.
 */
package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.ds.Document;
import com.evmerix.ds.SearchItem;
import com.evmerix.web.APISearchDocument;

import java.util.ArrayList;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 * 
 */
public class SearchFragment extends Fragment {

	private boolean mIsTaskRunning;
	private ArrayList<SearchItem> mSearchItems;

	/**
	 * Null until a search first finishes; empty after a failed one.
	 */
	public ArrayList<SearchItem> getSearchItems() {
		return mSearchItems;
	}

	/**
	 * Callback interface through which the fragment will report the task's
	 * progress and results back to the Activity.
	 */
	public interface SearchCallback {

		void onSearchFailure(String errorMsg);

		void onSearchSuccess();

		void onSearchAttach();
	}

	private SearchCallback mCallbacks;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the activity implements SearchCallback; if a search is
		// still running, the new activity is told at once.
		mCallbacks = (SearchCallback) activity;
		if (mIsTaskRunning) {
			mCallbacks.onSearchAttach();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// While detached, results still land in mSearchItems but no callback fires.
		mCallbacks = null;
	}

	public void search(String keyword, Document document) {
		mIsTaskRunning = true;
		new APISearchDocument().executeAPI(document, new APISearchDocument().new SearchResultListener() {

            @Override
            protected void showResults(ArrayList<SearchItem> dataObject) {
                if (mSearchItems == null) {
                    mSearchItems = new ArrayList<SearchItem>();
                }
                // Cleared and refilled rather than replaced, so a list obtained earlier from
                // getSearchItems shows the new results.
                mSearchItems.clear();
                mSearchItems.addAll(dataObject);
                // Cleared before the callback, so a search started inside onSearchSuccess keeps
                // its flag set.
                mIsTaskRunning = false;
                if (mCallbacks != null) {
                    mCallbacks.onSearchSuccess();
                }
            }

            @Override
            protected void showError(String errorMsg) {
                if (mSearchItems == null) {
                    mSearchItems = new ArrayList<SearchItem>();
                }
                mSearchItems.clear();
                mIsTaskRunning = false;
                if (mCallbacks != null) {
                    mCallbacks.onSearchFailure(errorMsg);
                }
            }

		}, keyword);
	}

}
