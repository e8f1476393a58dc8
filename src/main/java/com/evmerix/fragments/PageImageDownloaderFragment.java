package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.ds.realm.RLMPage;
import com.evmerix.web.ImageDownloader;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 */
public class PageImageDownloaderFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the task's
     * progress and results back to the Activity.
     */
    public interface PageImageDownloadCallback {

        void onPageImageDownloadFailure(String errorMsg, RLMPage page, boolean atTop);

        void onPageImageDownloadSuccess(RLMPage page, boolean atTop);
    }

    private PageImageDownloadCallback mCallbacks;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement PageImageDownloadCallback, or this cast throws
        // ClassCastException.
        mCallbacks = (PageImageDownloadCallback) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Runs once per fragment instance. A retained fragment is not recreated on configuration
        // change, so onCreate does not run again.
        setUpDownloader();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Hook for subclasses to set up the image downloader; does nothing here.
     */
    protected void setUpDownloader() {

    }

    /**
     * Download the page from url provided
     */
    public void downloadPageImage(String destFilePath, String address, final RLMPage page, final boolean atTop) {
        // Each call creates its own downloader, and no reference to it is kept here. Several page
        // downloads can therefore be outstanding at once.
        ImageDownloader downloader = new ImageDownloader();
        downloader.downloadImage(destFilePath, address, new ImageDownloader.ImageListener() {

            @Override
            public void onSuccess() {
                // A result that arrives while detached is dropped. The page and atTop are echoed
                // back so the caller can tell which request finished.
                if (mCallbacks != null) {
                    mCallbacks.onPageImageDownloadSuccess(page, atTop);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (mCallbacks != null) {
                    mCallbacks.onPageImageDownloadFailure(errorMsg, page, atTop);
                }
            }

        });
    }

}
