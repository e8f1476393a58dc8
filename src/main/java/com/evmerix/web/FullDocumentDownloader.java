/*
 * Downloads everything a Document needs and reports progress and completion to one registered
 * callback. downloadDocument marks the document downloading and loads its page list through
 * APIDocumentDetails when it has none. It then starts three independent runs over the pages:
 * thumbnails, full images and page details. Each run raises its own count on the document, and
 * itemDownloaded recomputes the overall percentage and checks whether all three counts have
 * reached the page count. Progress and success are posted to a main-looper Handler, and the single
 * lazily created instance keeps the last document passed to downloadDocument.
 */
package com.evmerix.web;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Document;
import com.evmerix.ds.Page;

import java.util.ArrayList;

public class FullDocumentDownloader {

    /**
     * Created by the first getInstance call.
     */
    private static FullDocumentDownloader instance;
    /**
     * The last document passed to downloadDocument; the handler reports on this field, not on the
     * document the progress was computed for.
     */
    private Document document;
    private DocumentDownloadCallback mCallbacks;
    private Handler mHandler;

    public void downloadDocument(final Document doc) {
        document = doc;
        document.setDownloadStatus(DownloadStatus.downloading);
        Log.e("Downloading", "=======");
        document.updateDownloadStatus();
        document.setDownloadProgress((short) 0);
        // A document without pages first fetches its details, and the rolling download starts only
        // from onPagesLoaded.
        if (doc.getPages().size() == 0) {
            new APIDocumentDetails().executeAPI(doc, new APIDocumentDetails().new DocumentDetailsListener() {

                @Override
                protected void onPagesLoaded(ArrayList<Page> pages) {

                    startRollingDownload(doc);
                }

                @Override
                protected void onError(String message) {

                    // A failed details request resets the status to not_downloaded and reports the
                    // failure directly, not through the handler.
                    doc.setDownloadStatus(DownloadStatus.not_downloaded);
                    doc.updateDownloadStatus();
                    if (mCallbacks != null)
                        mCallbacks.onDocumentDownloadFailure(message, doc);
                }
            });
        } else {
            startRollingDownload(doc);
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private FullDocumentDownloader() {
        setupHandler();
    }

    /**
     * Progress is the share of finished items, at three per page, as a whole percentage. For
     * example, 10 pages with 10 thumbnails, 4 full images and 1 link give 15 * 100 / 30 = 50.
     */
    private void calculateDownloadProgress(Document document) {
        short progress;
        short thumbCount = document.getThumbCount();
        short fullCount = document.getFullCount();
        short linkCount = document.getLinkCount();

        short succeedCount = (short) (thumbCount + fullCount + linkCount);

        progress = (short) (succeedCount * 100 / (short) (document.getPageCount() * 3));
        document.setDownloadProgress(progress);


        // Message 2 makes the handler call onDocumentDownloadProgress on the main thread.
        this.handleProgress(2, document.getDownloadProgress());
    }

    private void checkFinish(Document document) {
        if (document.getThumbCount() == document.getPageCount() && document.getFullCount() == document.getPageCount() && document.getLinkCount() == document.getPageCount()) {
            document.setDownloadStatus(DownloadStatus.downloaded);
            document.updateDownloadStatus();

            // Message 3 makes the handler call onDocumentDownloadSuccess on the main thread.
            this.handleState(3, "");
        }
    }

    public static FullDocumentDownloader getInstance() {
        if (instance == null) {
            instance = new FullDocumentDownloader();
        }
        return instance;
    }

    private void setupHandler() {
        // Bound to the main looper, so messages posted from download threads are handled on the
        // main thread. Code 2 means progress and 3 means success; 1 and -1 are accepted and
        // ignored.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                // With no callback registered, messages are dropped.
                if (mCallbacks == null) {
                    return;
                }
                switch (message.what) {

                    case 1:
                        break;
                    case 2:
                        // Progress is read from the document field rather than the message, so the
                        // value reported is the latest one at the time the message is handled.
                        mCallbacks.onDocumentDownloadProgress(document, document.getDownloadProgress());
                        break;
                    case 3:
                        mCallbacks.onDocumentDownloadSuccess(document);
                        break;
                    case -1:
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        };
    }

    /**
     * Rolls the pages through the thumbnail, full image and page link downloads; every item done
     * (or failed, as the downloaders count a failure) raises its count once.
     */
    private void startRollingDownload(final Document document) {
        // All three counts are reset so a repeated download starts from zero before any run
        // reports.
        document.setThumbCount((short) 0);
        document.setFullCount((short) 0);
        document.setLinkCount((short) 0);

        // The thumbnail and full-image runs use the same page list and base URL and proceed
        // alongside each other.
        ThumbDownloader thumbDownloader = new ThumbDownloader(document.getPages(), document.getBaseURL());
        thumbDownloader.setListener(thumbDownloader.new ThumbDownloaderListener() {
            @Override
            protected void onProgress(short progress) {
                // onProgress passes the number of pages handled so far, so it replaces the count
                // instead of adding to it.
                document.setThumbCount(progress);
                itemDownloaded(document);
            }

            @Override
            protected void onFinished() {
            }

            @Override
            protected void onIntermediate() {
            }
        });
        thumbDownloader.startRollingDownload();

        FullDownloader fullDownloader = new FullDownloader(document.getPages(), document.getBaseURL());
        fullDownloader.setListener(fullDownloader.new FullDownloaderListener() {
            @Override
            protected void onProgress(short progress) {
                document.setFullCount(progress);
                itemDownloaded(document);
            }

            @Override
            protected void onComplete() {
            }
        });
        fullDownloader.startRollingDownload();

        // Page numbers are 1-based, running from 1 to the page count, and every request starts at
        // once without waiting for the others.
        for (int pageNo = 1; pageNo <= document.getPages().size(); pageNo++) {
            APIGetPageDetails pageDetails = new APIGetPageDetails();
            pageDetails.executeAPI(document, pageNo, pageDetails.new PageDetailsListener() {
                @Override
                protected void onPageLoaded() {
                    // Success and error both add one, so the link count reaches the page count
                    // once every request has answered.
                    document.setLinkCount((short) (document.getLinkCount() + 1));
                    itemDownloaded(document);
                }

                @Override
                protected void onError(String errorMsg) {
                    document.setLinkCount((short) (document.getLinkCount() + 1));
                    itemDownloaded(document);
                }
            });
        }
    }

    /** The downloaders report from background and main threads alike. */
    private synchronized void itemDownloaded(Document document) {
        // Progress is recomputed before the finish check, so the last report reaches the callback
        // before the success message.
        calculateDownloadProgress(document);
        checkFinish(document);
    }

    /**
     * Does nothing; the downloaders are local to startRollingDownload and are not kept here.
     */
    public void stop() {
    }

    public void handleProgress(int what, short progress) {
        // The progress travels as the message object, but the handler reads the document field
        // instead.
        Message msg = mHandler.obtainMessage(what, Short.valueOf(progress));
        msg.sendToTarget();
    }

    public void handleState(int what, String obj) {
        Message msg = mHandler.obtainMessage(what, obj);
        msg.sendToTarget();
    }


    public void setListener(DocumentDownloadCallback listener) {
        this.mCallbacks = listener;
    }

    public interface DocumentDownloadCallback {
        void onDocumentDownloadSuccess(Document document);

        void onDocumentDownloadFailure(String message, Document document);

        void onDocumentDownloadProgress(Document document, short progress);
    }
}
