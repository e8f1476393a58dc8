package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.ds.Document;
import com.evmerix.web.APIGetPageDetails;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 */
public class PageLinkDownloaderFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the task's
     * progress and results back to the Activity.
     */
    public interface PageLinkDownloadCallback {

        void onPageLinkDownloadFailure(final String errorMsg, final Document document, int position);

        void onPageLinkDownloadSuccess(final Document document, int position);
    }

    private PageLinkDownloadCallback mCallbacks;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement PageLinkDownloadCallback, or this cast throws
        // ClassCastException.
        mCallbacks = (PageLinkDownloadCallback) activity;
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
        // Cleared so results arriving between activities are dropped instead of reaching a
        // destroyed activity.
        mCallbacks = null;
    }

    /**
     * Download the Page URLS
     */
    public void downloadPageLink(final Document document, final int position) {

        // The request uses position + 1, so position 0 sends 1. Callbacks report the original
        // position unchanged, so the caller can match results to its own index.
        new APIGetPageDetails().executeAPI(document, position + 1, new APIGetPageDetails().new PageDetailsListener() {
            @Override
            protected void onPageLoaded() {
                // Success carries no data here, only the document and position that were
                // requested.
                if (mCallbacks != null) {
                    mCallbacks.onPageLinkDownloadSuccess(document, position);
                }
            }

            @Override
            protected void onError(final String errorMsg) {
                if (mCallbacks != null) {
                    mCallbacks.onPageLinkDownloadFailure(errorMsg, document, position);
                }
            }
        });
    }


}
