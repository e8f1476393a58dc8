/*
 * Downloads thumbnails for the first mCount documents of a list, one at a time, through the
 * rolling loop inherited from AWSS3Downloader. Each downloadNext call handles the document at
 * index, advances index, reports it through the inherited listener and schedules the next step
 * with startRollingDownload. A thumbnail is fetched only when its file is missing and its status
 * is not_downloaded; any other document is skipped but still counted.
 */
package com.evmerix.web;

import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Document;

import java.io.File;
import java.util.ArrayList;

public class AWSDocumentThumbDownloader extends AWSS3Downloader {
    private ArrayList<Document> mDocuments;
    private short mCount = 0;


    public AWSDocumentThumbDownloader(ArrayList<Document> documents, short mCount) {
        mDocuments = documents;
        this.mCount = mCount;
    }

    @Override
    protected void downloadNext() {

        // Equality is the only end condition, so mCount must not exceed the list size.
        if (index == mCount) {
            this.listener.onComplete();
            return;
        }

        Document document = mDocuments.get(index);
        File thumbPATH = new File(document.getThumbImagePath());
        if (!thumbPATH.exists() && document.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
            // Marking the document downloading before the fetch makes any later pass that checks
            // its status skip it.
            document.setThumbStatus(DownloadStatus.downloading);
            new ImageDownloader().downloadImage(document.getThumbImagePath(), document.getThumpURL(), new ImageDownloader.ImageListener() {
                @Override
                public void onSuccess() {
                    // Success and failure advance alike, so one bad thumbnail does not halt the
                    // rest.
                    index++;
                    listener.onProgress(index);
                    startRollingDownload();
                }

                @Override
                public void onFailure(String message) {
                    index++;
                    listener.onProgress(index);
                    startRollingDownload();
                }
            });
        } else {
            this.index++;
            this.listener.onProgress(this.index);
            this.startRollingDownload();
        }
    }

}
