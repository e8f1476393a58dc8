/*
 * Downloads thumbnails for the first mCount documents of a list, one after another, with each step
 * on a new AsyncTask. rollingDownload handles the document at mIndex, fetching its thumbnail only
 * when the file is missing and the status is not_downloaded. It then advances mIndex, reports it
 * through onProgress and schedules the next step; at mCount it calls onComplete. stop() only keeps
 * further steps from being scheduled. The listener must be set before startRollingDownload.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Document;

import java.io.File;
import java.util.ArrayList;

public class DocumentThumbDownloader {
    private DocumentThumbDownloaderListener mListener;
    private boolean mShouldStop;
    private ArrayList<Document> mDocuments;
    private short mIndex = 0;
    private short mCount = 0;

    /**
     * Leaves the list unset and the count at 0, so the first step only calls onComplete.
     */
    public DocumentThumbDownloader() {

    }

    public DocumentThumbDownloader(ArrayList<Document> documents, short count) {

        mDocuments = documents;
        mCount = count;

    }

    private class ThumbDownloaderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            rollingDownload();
            return null;
        }

    }

    public void stop() {
        mShouldStop = true;
    }

    private void rollingDownload() {
        // Equality is the only end condition, so the count must be no larger than the list size.
        if (mIndex == mCount) {
            mListener.onComplete();
            return;
        }

        Document document = mDocuments.get(mIndex);
        File thumbPATH = new File(document.getThumbImagePath());
        if (!thumbPATH.exists() && document.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
            // Setting the status to downloading before the fetch marks the document as claimed, so
            // any pass that checks the status skips it.
            document.setThumbStatus(DownloadStatus.downloading);
            new ImageDownloader().downloadImage(document.getThumbImagePath(), document.getThumpURL(), new ImageDownloader.ImageListener() {
                @Override
                public void onSuccess() {
                    // Success and failure both advance and report, so onProgress receives 1, 2, …
                    // up to mCount whatever each outcome.
                    mIndex++;
                    mListener.onProgress(mIndex);
                    startRollingDownload();
                }

                @Override
                public void onFailure(String message) {
                    mIndex++;
                    mListener.onProgress(mIndex);
                    startRollingDownload();
                }
            });
        } else {
            mIndex++;
            mListener.onProgress(mIndex);
            startRollingDownload();
        }
    }

    public void startRollingDownload() {
        if (!mShouldStop) {
            // A new task is needed for each step, because an AsyncTask runs only once.
            new ThumbDownloaderTask().execute();
        }
    }

    public void setListener(DocumentThumbDownloaderListener listener) {
        this.mListener = listener;
    }

    public abstract static class DocumentThumbDownloaderListener {

        protected abstract void onProgress(short progress);

        protected abstract void onComplete();
    }
}
