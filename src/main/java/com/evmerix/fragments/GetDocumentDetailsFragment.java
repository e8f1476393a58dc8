package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.ds.Document;
import com.evmerix.ds.Page;
import com.evmerix.web.APIDocumentDetails;

import java.util.ArrayList;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 * 
 */
public class GetDocumentDetailsFragment extends Fragment {

	private boolean mIsTaskRunning;

	/**
	 * Callback interface through which the fragment will report the task's
	 * progress and results back to the Activity.
	 */
	public interface GetDocumentDetailsCallBack {

		void onGetDocumentDetailsFailure(String errorMsg);

		void onGetDocumentDetailsSuccess();

		void onGetDocumentDetailsAttach();
	}

	private GetDocumentDetailsCallBack mCallbacks;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (GetDocumentDetailsCallBack) activity;
		// A request from before a configuration change is still running. The newly attached
		// activity is told through onGetDocumentDetailsAttach.
		if (mIsTaskRunning) {
			mCallbacks.onGetDocumentDetailsAttach();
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

	public void getDocumentDetails(Document document) {
		// Set before the request starts, so an attach during the request sees it.
		mIsTaskRunning = true;
		new APIDocumentDetails().executeAPI(document, new APIDocumentDetails().new DocumentDetailsListener() {

            @Override
            protected void onError(String errorMsg) {
                if (mCallbacks != null) {
                    mCallbacks.onGetDocumentDetailsFailure(errorMsg);
                }
                // Cleared after reporting on both paths, so a later attach no longer signals a
                // running request.
                mIsTaskRunning = false;
            }

            @Override
            protected void onPagesLoaded(ArrayList<Page> pages) {
                if (mCallbacks != null) {
                    // Only success is signalled. The fetched pages are not passed to the activity.
                    mCallbacks.onGetDocumentDetailsSuccess();
                }
                mIsTaskRunning = false;
            }
		});
	}
}
