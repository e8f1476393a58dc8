/*
 * Base for sequential downloaders that share a document's pages, a base path and a short index.
 * startRollingDownload runs downloadNext on a new AsyncTask unless stop() was called. Subclasses
 * override downloadNext to handle the item at index, advance index and schedule the next step.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;

import io.realm.RealmList;

public class AWSS3Downloader {

    /**
     * Checked only before a new step starts, so a download already under way still completes.
     */
    protected boolean stopped;

    protected String basePath;
    protected RealmList<RLMPage> pages;
    protected AWSS3DownloaderListener listener;
    protected short index = 0;
    protected Integer pageCount;

    public AWSS3Downloader() {
        initialize();
    }

    public AWSS3Downloader(RLMDocument document, String basePath) {
        String docID = document.getDocID();
        pages = document.getDetails().getPages();
        this.basePath = basePath;

        // Only this constructor sets pageCount; the no-argument constructor leaves it null.
        pageCount = pages.size();

        initialize();
    }

    /**
     * Hook run at the end of both constructors; it is empty here.
     */
    protected void initialize() {
    }

    protected void downloadNext() {
    }

    public void setListener(AWSS3DownloaderListener listener) {
        this.listener = listener;
    }

    /**
     * Inner class, so it is created from a downloader, as in downloader.new
     * AWSS3DownloaderListener().
     */
    public abstract class AWSS3DownloaderListener {

        protected abstract void onProgress(short index);

        protected abstract void onComplete();
    }

    public void startRollingDownload() {
        if (!this.stopped) {
            // Each step gets a new task, because an AsyncTask instance can be executed only once.
            new AWSS3DownloaderTask().execute();
        }
    }

    protected class AWSS3DownloaderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            AWSS3Downloader.this.downloadNext();
            return null;
        }

    }

    public void stop() {
        this.stopped = true;
    }


}
