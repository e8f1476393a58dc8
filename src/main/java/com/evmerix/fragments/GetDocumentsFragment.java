package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.Document;
import com.evmerix.ds.Settings;
import com.evmerix.web.APIGetDocuments;

import java.util.ArrayList;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 * 
 */
public class GetDocumentsFragment extends Fragment {

	private boolean mIsTaskRunning;

	/**
	 * Callback interface through which the fragment will report the task's
	 * progress and results back to the Activity.
	 */
	public interface GetDocumentCallBack {
		void onGetDocumentFailure(String errorMsg);

		void onGetDocumentSuccess(ArrayList<Document> documents);

		void onGetDocumentAttach();
	}

	private GetDocumentCallBack mCallbacks;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (GetDocumentCallBack) activity;
		// A request from before a configuration change is still running. The newly attached
		// activity is told through onGetDocumentAttach.
		if (mIsTaskRunning) {
			mCallbacks.onGetDocumentAttach();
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
		mCallbacks = null;
	}

	public void getDocuments(Settings settings) {
		// Set before the request starts, so an attach during the request sees it.
		mIsTaskRunning = true;
		new APIGetDocuments().executeAPI(new APIGetDocuments().new GetDocumentListener() {

            @Override
            protected void onDocumentsLoaded(ArrayList<Document> documents) {
                AppConstants.longInfo("onSuccess");
                if (mCallbacks != null) {
                    // A list that arrives while detached is dropped and not kept by this fragment.
                    mCallbacks.onGetDocumentSuccess(documents);
                }
                // Cleared only here, in onSuccess.
                mIsTaskRunning = false;
            }
		});
	}

}
