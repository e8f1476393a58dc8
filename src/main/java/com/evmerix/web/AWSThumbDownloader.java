/*
 * Downloads each page thumbnail of a Realm document in page order and raises an intermediate event
 * once the first few pages are handled. The constructor copies page paths, image names and IDs
 * into parallel arrays and caps INTERMEDIATE at the page count. Each downloadNext call, run
 * through startRollingDownload, handles the page at index. It fetches basePath + "/" + name when
 * the file is missing or reports the page at once when present, then advances index and schedules
 * the next step. The ThumbDownloaderListener gets per-page success and failure, a single
 * onIntermediate and then onComplete.
 */
package com.evmerix.web;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;

import io.realm.RealmList;

import java.io.File;

public class AWSThumbDownloader extends AWSS3Downloader {
    /**
     * Number of handled pages after which onIntermediate fires; it defaults to 10.
     */
    private short INTERMEDIATE = 10;
    private ThumbDownloaderListener mListener;

    String[] thumbNames;
    String[] thumbPaths;
    String[] pageIDs;

    public AWSThumbDownloader(RLMDocument document, String basePath) {
        super(document, basePath);

        RealmList<RLMPage> pages = document.getDetails().getPages();
        thumbPaths = new String[pages.size()];
        thumbNames = new String[pages.size()];
        pageIDs = new String[pages.size()];
        for (int i = 0; i < pages.size(); i++){
            thumbPaths[i] = pages.get(i).getThumbImagePath();
            thumbNames[i] = pages.get(i).getThumbImageName();
            pageIDs[i] = pages.get(i).getPageID();
        }
        // The intermediate callback never waits for more pages than the document has
        INTERMEDIATE = (short)((this.pageCount <= INTERMEDIATE) ? this.pageCount : INTERMEDIATE);
    }

    protected void downloadPage(final String path, final String name) {

        String url = basePath + "/" + name;

            new ImageDownloader().downloadImage(path, url, new ImageDownloader.ImageListener() {
                @Override
                public void onSuccess() {
                    AppConstants.longInfo("Downlopad completed");

                    // The page ID is read before index advances, so it names the page just
                    // fetched.
                    String pageID = pageIDs[index];
                    index++;

                    mListener.onPageDownloaded(pageID, index);
                    startRollingDownload();
                }

                @Override
                public void onFailure(String message) {
                    AppConstants.longInfo("   error:" + message);

                    // Failures are reported but not retried, and the run moves on.
                    mListener.onPageFailure(pageIDs[index], new Exception(message));

                    index++;
                    startRollingDownload();
                }
            });
    }

    @Override
    protected void downloadNext() {

        if (index >= pageCount) {
            // For a document with 4 pages, INTERMEDIATE is 4 and index 4 ends the run before the
            // check below, so onIntermediate comes here just before onComplete. With 25 pages,
            // index 25 is past 10, so only onComplete is sent.
            if (this.index <= INTERMEDIATE) {
                mListener.onIntermediate();
            }
            this.mListener.onComplete();
            return;
        }

        // For longer documents this fires once, after the first INTERMEDIATE pages are handled and
        // before the next page starts.
        if (this.index == INTERMEDIATE) {
            this.mListener.onIntermediate();
        }

        AppConstants.longInfo("executeTransactionAsync");

        String path = this.thumbPaths[index];

        String name = this.thumbNames[index];

        File thumbPATH = new File(path);
        if (!thumbPATH.exists()) {
            AppConstants.longInfo("downloadWithTransferUtility");
            downloadPage(path, name);
        } else {
            AppConstants.longInfo("File exist, load next");

            String pageID = pageIDs[index];
            index++;
            this.mListener.onPageDownloaded(pageID, index);
            startRollingDownload();
        }

    }

    /**
     * This setter takes a different type from the inherited setListener, so only mListener is used
     * and the base listener field stays unset.
     */
    public void setListener(ThumbDownloaderListener listener) {
        this.mListener = listener;
    }

    /**
     * Inner class, created from an AWSThumbDownloader instance; the short passed to
     * onPageDownloaded is the count of pages handled.
     */
    public abstract class ThumbDownloaderListener {

        protected abstract void onPageFailure(String pageID, Exception e);
        protected abstract void onPageDownloaded(String pageID, short index);
        protected abstract void onIntermediate();
        protected abstract void onComplete();
    }

}
