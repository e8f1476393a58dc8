/*
 * Walks a list of pages in order and makes sure each page's thumbnail file exists locally,
 * downloading missing ones from the base URL. Each step runs rollingDownload on a new AsyncTask.
 * That step either skips an existing file or hands the download to ImageDownloader, and on success
 * or failure alike the callback advances mIndex, reports progress and schedules the next step.
 * onIntermediate fires once the first INTERMEDIATE pages are handled, and onFinished ends the
 * chain. No further step is scheduled after stop().
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.ds.Page;

import java.io.File;
import java.util.ArrayList;

public class ThumbDownloader {

    private ThumbDownloaderListener mListener;

    abstract public class ThumbDownloaderListener {
        // Methods to be implemented by anyone using ThumbDownloader
        abstract protected void onProgress(short progress);

        abstract protected void onFinished();

        abstract protected void onIntermediate();
    }

    // Callback to ThumbDownloaderListener
    public void setListener(ThumbDownloaderListener mListener) {
        this.mListener = mListener;
    }

    private short mIndex = 0;
    /**
     * Number of handled pages after which onIntermediate fires; the constructor caps it at the
     * page count.
     */
    private short INTERMEDIATE = 10;
    private ArrayList<Page> mPages;
    private String mBaseURL;
    private boolean mShouldStop;

    public ThumbDownloader() {
    }

    public ThumbDownloader(ArrayList<Page> mPages, String baseURL) {
        this.mPages = mPages;
        this.mBaseURL = baseURL;
        // Caps the threshold at the page count, so 4 pages give 4 and 25 pages give 10.
        INTERMEDIATE = (short) (mPages.size() <= INTERMEDIATE ? mPages.size() : INTERMEDIATE);
    }

    private void rollingDownload() {

        // With 4 pages INTERMEDIATE is 4, so at mIndex 4 this branch fires onIntermediate and then
        // onFinished. With 25 pages, 25 <= 10 fails at the end, so onIntermediate fires only once,
        // at mIndex 10. With 0 pages both fire at once.
        if (mIndex >= mPages.size()) {
            if (mIndex <= INTERMEDIATE) {
                mListener.onIntermediate();
            }
            mListener.onFinished();
            return;
        } else if (mIndex == INTERMEDIATE) {
            mListener.onIntermediate();
        }

        File file = new File(mPages.get(mIndex).getThumbImagePath());
        // A thumbnail already on disk is not fetched again; it counts as progress immediately.
        if (file.exists()) {
            mIndex++;
            mListener.onProgress(mIndex);
            startRollingDownload();
        } else {
            ImageDownloader downloader = new ImageDownloader();
            // The remote file is the base URL, a slash and the thumbnail name, and it is written
            // to the page's thumbnail path.
            downloader.downloadImage(mPages.get(mIndex).getThumbImagePath(), mBaseURL + "/" + mPages.get(mIndex).getThumbImageName(), new ImageDownloader.ImageListener() {
                @Override
                public void onSuccess() {
                    mIndex++;
                    mListener.onProgress(mIndex);
                    startRollingDownload();
                }

                // A failure advances exactly like a success, so one missing thumbnail does not
                // halt the remaining pages.
                @Override
                public void onFailure(String errorMessage) {
                    mIndex++;
                    mListener.onProgress(mIndex);
                    startRollingDownload();
                }
            });
        }
    }


    public void startRollingDownload() {
        if (!mShouldStop) {
            ThumbDownloaderTask asyncTask = new ThumbDownloaderTask();
            asyncTask.execute();

        }
    }

    public void stop() {
        mShouldStop = true;
    }

    private class ThumbDownloaderTask

            extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... options) {
            rollingDownload();
            return null;
        }



    }

}
