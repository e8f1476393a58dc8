package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.ds.Document;
import com.evmerix.web.ImageDownloader;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 */
public class DocumentImageDownloaderFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the task's
     * progress and results back to the Activity.
     */
    public interface DocumentImageDownloadCallback {

        void onDocumentImageDownloadFailure(String errorMsg, Document document, boolean atTop);

        void onDocumentImageDownloadSuccess(Document document, boolean atTop);
    }

    private DocumentImageDownloadCallback mCallbacks;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement DocumentImageDownloadCallback, or this cast throws
        // ClassCastException on attach.
        mCallbacks = (DocumentImageDownloadCallback) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment and the downloads it started alive across configuration changes, so
        // results can reach the recreated activity.
        setRetainInstance(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a result that arrives while no activity is attached is not delivered to a
        // destroyed one.
        mCallbacks = null;
    }

    /**
     * Download the document image from url provided
     */
    public void downloadDocumentImage(String destFilePath, String address, final Document document, final boolean atTop) {
        ImageDownloader downloader = new ImageDownloader();
        downloader.downloadImage(destFilePath, address, new ImageDownloader.ImageListener() {

            @Override
            public void onSuccess() {
                // A result that arrives while detached is dropped, not queued.
                if (mCallbacks != null) {
                    mCallbacks.onDocumentImageDownloadSuccess(document, atTop);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (mCallbacks != null) {
                    mCallbacks.onDocumentImageDownloadFailure(errorMsg, document, atTop);
                }
            }

        });
    }

}
