package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.ds.Document;
import com.evmerix.web.DocumentThumbDownloader;

import java.util.ArrayList;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 */
public class DocumentThumbFragment extends Fragment {

    /**
     * Callback interface through which the fragment will report the task's
     * progress and results back to the Activity.
     */
    public interface DocumentThumbCallback {
        void onImageDownloadCompleted();
    }

    private DocumentThumbCallback mCallbacks;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement DocumentThumbCallback, or this cast throws
        // ClassCastException.
        mCallbacks = (DocumentThumbCallback) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so a rolling download outlives the activity that
        // started it.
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

    /**
     * Download the document thumbnails documents from url provided
     */
    public void downloadThumbs(ArrayList<Document> documents, final short queuePosition) {
        DocumentThumbDownloader downloader = new DocumentThumbDownloader(documents, queuePosition);
        downloader.setListener(new DocumentThumbDownloader.DocumentThumbDownloaderListener() {
            @Override
            protected void onComplete() {
                // A completion that arrives while detached is dropped. No running flag is kept
                // here, so a reattached activity gets no notice of work in progress.
                if (mCallbacks != null) {
                    mCallbacks.onImageDownloadCompleted();
                }
            }

            // Progress reports are ignored; only completion reaches the activity.
            @Override
            protected void onProgress(short queuePosition) {

            }
        });
        downloader.startRollingDownload();
    }

}
