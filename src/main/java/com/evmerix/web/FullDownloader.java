/*
 * Downloads the full-resolution image of each page in a list, one after another, with each step on
 * a new AsyncTask. rollingDownload counts a page as done when its file already exists. Otherwise
 * it fetches baseURL + "/" + the page's high-resolution image name into the page's full image
 * path. Either way it advances mIndex, reports it through onProgress and schedules the next step,
 * calling onComplete once mIndex reaches the page count. stop() blocks further steps, and the
 * listener must be set before startRollingDownload.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.ds.Page;

import java.io.File;
import java.util.ArrayList;

public class FullDownloader {
    private FullDownloaderListener mListener;
    private boolean mShouldStop;
    private ArrayList<Page> mPages;
    private String mBaseURL;
    /**
     * An int here, cast to short when reported, so onProgress receives 1 through the page count.
     */
    private int mIndex = 0;

    public FullDownloader() {

    }

    public FullDownloader(ArrayList<Page> pages, String baseURL) {

        mPages = pages;
        mBaseURL = baseURL;

    }

    private class FullDownloaderTask extends AsyncTask<String, Void, Void> {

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
        // Using >= rather than == lets an empty list complete on the first step.
        if (mIndex >= mPages.size()) {
            mListener.onComplete();
            return;
        }
        File f = new File(mPages.get(mIndex).getFullImagePath());
        if (f.exists()) {
            mIndex++;
            mListener.onProgress((short) mIndex);
            startRollingDownload();
        } else {
            String hiResImageName = mPages.get(mIndex).getHiResImageName();
            new ImageDownloader().downloadImage(mPages.get(mIndex).getFullImagePath(), mBaseURL + "/" + hiResImageName, new ImageDownloader.ImageListener() {
                @Override
                public void onSuccess() {
                    mIndex++;
                    mListener.onProgress((short) mIndex);
                    startRollingDownload();
                }

                @Override
                public void onFailure(String message) {
                    // A failed page is counted like a success, so progress still reaches the page
                    // count.
                    mIndex++;
                    mListener.onProgress((short) mIndex);
                    startRollingDownload();
                }
            });
        }
    }

    public void startRollingDownload() {
        if (!mShouldStop) {
            // Each step needs a new task, because an AsyncTask runs only once.
            new FullDownloaderTask().execute();
        }
    }

    public void setListener(FullDownloaderListener listener) {
        this.mListener = listener;
    }

    /**
     * Inner class, created as downloader.new FullDownloaderListener().
     */
    public abstract class FullDownloaderListener {

        protected abstract void onProgress(short progress);

        protected abstract void onComplete();
    }

}
