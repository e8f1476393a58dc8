/*
 * Downloads the full-resolution image of each page of a Realm document, in page order. The
 * constructor copies each page's local path, high-resolution image name and page ID into parallel
 * arrays indexed like the pages. downloadNext takes the page at index, then either fetches
 * basePath + "/" + name when the local file is missing or reports the page at once when it exists.
 * It then advances index and calls downloadNext again. Results go to a
 * FullImageDownloaderListener, which must be set before the first page is handled; stop() halts
 * the chain at the next downloadNext.
 */
package com.evmerix.web;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;

import io.realm.RealmList;

import java.io.File;

public class AWSFullDownloader extends AWSS3Downloader {

    /**
     * Parallel arrays with one slot per page, always read at the same index.
     */
    String[] hiResImageNames;
    String[] fullImagePaths;
    String[] pageIDs;

    FullImageDownloaderListener fullImageListener;

    public AWSFullDownloader(RLMDocument document, String basePath) {
        super(document, basePath);

        // Page fields are copied out once here, so later steps read plain arrays instead of the
        // Realm list.
        RealmList<RLMPage> pages = document.getDetails().getPages();

        fullImagePaths = new String[pages.size()];
        hiResImageNames = new String[pages.size()];
        pageIDs = new String[pages.size()];
        for (int i = 0; i < pages.size(); i++){
            fullImagePaths[i] = pages.get(i).getFullImagePath();
            hiResImageNames[i] = pages.get(i).getHiResImageName();
            pageIDs[i] = pages.get(i).getPageID();
        }
    }

    protected void downloadPage(final String path, final String name) {

        String url = this.basePath + "/" + name;

            new ImageDownloader().downloadImage(path, url, new ImageDownloader.ImageListener() {
                @Override
                public void onSuccess() {
                    // The page ID is read before index advances, so it names the page just
                    // fetched. onPageDownloaded then gets the number of pages handled; for
                    // example, page 0's ID comes with 1.
                    String pageID = pageIDs[index];
                    index++;

                    fullImageListener.onPageDownloaded(pageID, index);
                    // The next page is started directly from this callback, not through a new
                    // AWSS3DownloaderTask.
                    downloadNext();
                    AppConstants.longInfo("Full image download completed completed for page" + pageID);
                }

                @Override
                public void onFailure(String message) {
                    AppConstants.longInfo("   error:" + message);

                    // A failed page is reported and skipped, and the run continues with the next
                    // page.
                    fullImageListener.onPageFailure(pageIDs[index], new Exception(message));

                    index++;
                    downloadNext();
                }
            });
    }

    @Override
    protected void downloadNext() {

        if (stopped) {
            return;
        }

        // pageCount is the page list size set by the base constructor, so it matches the array
        // lengths.
        if (index >= pageCount) {
            this.fullImageListener.onComplete();
            return;
        }

        String path = this.fullImagePaths[index];
        String name = this.hiResImageNames[index];

        File fullImageFile = new File(path);
        // A file that already exists counts as downloaded, with no size or content check.
        if (!fullImageFile.exists()) {

            downloadPage(path, name);

        } else {
            String pageID = pageIDs[index];
            index++;
            this.fullImageListener.onPageDownloaded(pageID, index);
            downloadNext();
        }

    }

    public void setListener(FullImageDownloaderListener listener) { this.fullImageListener = listener; }

    /**
     * Static, so it can be created without a downloader instance; the short passed to
     * onPageDownloaded is the count of pages handled so far.
     */
    public abstract static class FullImageDownloaderListener {

        protected abstract void onPageFailure(String pageID, Exception e);
        protected abstract void onPageDownloaded(String pageID, short index);
        protected abstract void onComplete();
    }

}
