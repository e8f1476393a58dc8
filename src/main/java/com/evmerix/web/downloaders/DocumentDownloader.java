/*
 * Downloads one document's thumbnails, full images and links at the same time and reports a single
 * combined percentage and completion to one registered callback. downloadDocument first fetches
 * and stores the document details. It then hands an unmanaged copy of the stored document to three
 * downloaders, each of which advances its own counter on that copy. Every counter change
 * recomputes the percentage, and each downloader's end checks whether all three counters have
 * reached the page count. Progress and success reach the callback through a main-looper Handler,
 * while a details failure calls the callback directly. stop() only sets a flag that each
 * downloader reads after its next event.
 */
package com.evmerix.web.downloaders;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evmerix.core.AppConstants;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMDocumentDetails;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.AWSFullDownloader;
import com.evmerix.web.AWSThumbDownloader;
import com.evmerix.web.ImageDownloader;
import com.evmerix.web.LinkDownloader;
import com.evmerix.web.repositories.GetDocumentsRepository;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Objects;

public class DocumentDownloader {

    /**
     * One lazily created instance is shared by all callers, so the document, counters, listener
     * and stop flag belong to whichever download started last.
     */
    private static DocumentDownloader instance = null;

    /**
     * Posts to the main looper, so callback methods sent through it run on the main thread
     * whatever thread raised the event.
     */
    private Handler mHandler;
    private DocumentDownloadCallback mCallbacks;

    /**
     * Last computed percentage; the handler's case 2 reads this field instead of the message
     * payload, so it delivers the newest value at delivery time.
     */
    short downloadProgress;

    /**
     * The document given to downloadDocument, not the unmanaged copy the downloaders update; this
     * is the object passed to every progress and success callback.
     */
    public RLMDocument document;

    /**
     * Page count read from the document at the start of downloadDocument; each of the three
     * counters must reach it for checkFinish to report success.
     */
    private Integer pagesCount;

    public interface DocumentDownloadCallback{
        void onDocumentDownloadSuccess(RLMDocument doc);
        void onDocumentDownloadFailure(String errorMessage, RLMDocument document);
        void onDocumentDownloadProgress(RLMDocument document, short downloadProgress);
    }

    /**
     * Set by stop() and cleared when the next download starts. Each downloader checks it only after
     * a page or link event and then stops itself.
     */
    boolean stopRequested;

    /**
     * Each page counts three times (thumbnail, full image, link), so the total is pagesCount * 3.
     * For example, with 10 pages, 10 thumbnails, 5 full images and 0 links, the result is 15 * 100
     * / 30 = 50. The multiplication is done in int and the result is cast back to short.
     */
    private void calculateDownloadProgress(RLMDocument document){

        short pagesTotalCount = (short) (pagesCount * 3);
        short fullCount = document.getFullCount();
        int thumbAndFull = fullCount + document.getThumbCount();
        short progress = (short) (thumbAndFull+ document.getLinkCount());
        progress = (short) (progress*100/pagesTotalCount);

        document.setDownloadProgress(progress);
        downloadProgress = document.getDownloadProgress();

        // Code 2 makes the handler call onDocumentDownloadProgress on the main thread; the boxed
        // progress in the message is not read.
        handleProgress(2, document.getDownloadProgress());

        AppConstants.longInfo("getDownloadProgress()" + document.getDownloadProgress());


    }
    /**
     * Called from each downloader's end callback, so only the last of the three to finish produces
     * success. The short counters are compared with the unboxed Integer page count.
     */
    private void checkFinish(RLMDocument document){
        if (document.getThumbCount() == pagesCount && document.getFullCount() == pagesCount && document.getLinkCount() == pagesCount){
            // Code 3 makes the handler call onDocumentDownloadSuccess with the document field; the
            // string is not read.
            handleState(3, "");
        }
    }

    public static DocumentDownloader getInstance() {
        if(instance == null) {
            instance = new DocumentDownloader();
        }
        return instance;
    }

    private void setupHandler(){
        mHandler = new Handler( Looper.getMainLooper() ) {
            @Override
            public void handleMessage( Message msg )
            {

                /* Delivers download progress and completion from different threads on the main thread */

                if (mCallbacks == null) return;

                // Code 2 is progress and code 3 is success; codes -1 and 1 are accepted and
                // ignored.
                switch( msg.what )
                {

                    case -1 :
                    case 1 :
                        break;
                    case 2:

                        mCallbacks.onDocumentDownloadProgress(document, downloadProgress);

                        break;

                    case 3:

                        mCallbacks.onDocumentDownloadSuccess(document);

                        break;

                    default:
                        super.handleMessage( msg );
                        break;
                }
            }
        };

    }

    /**
     * Default instance opened when the singleton is created; it is used for the asynchronous
     * page-failure writes and for the writes in downloadDocument.
     */
    private Realm realm;

    private DocumentDownloader(){
        realm = Realm.getDefaultInstance();
        setupHandler();
    }

    /**
     * Receives the unmanaged copy made in downloadDocument. It starts the thumbnail, full-image
     * and link downloaders one after another without waiting for any of them. Each counter is
     * reset to 0 just before its downloader starts.
     */
    private void startRollingDownload(final RLMDocument document){
        AppConstants.longInfo("startRollingDownload");

        document.setThumbCount((short) 0);

        AWSThumbDownloader thumbDownloader = new AWSThumbDownloader(document, document.getBaseURL());

        thumbDownloader.setListener(thumbDownloader.new ThumbDownloaderListener() {

            @Override
            protected void onIntermediate() {

            }

            @Override
            protected void onComplete() {

                checkFinish(document);

            }

            @Override
            protected void onPageFailure(final String pageID, Exception exception) {
                // A failed page counts as done, as it does in the index the next page reports, so
                // a failed last page still lets the download finish.
                document.setThumbCount((short) (document.getThumbCount() + 1));
                // The page status is written asynchronously, so the failure callback does not wait
                // for the write; a page ID with no stored page is skipped.
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RLMPage page = realm
                                .where(RLMPage.class)
                                .equalTo("mPageID", pageID)
                                .findFirst();

                        if (page != null){
                            page.setThumbStatus(DownloadStatus.not_downloaded);
                        }
                    }
                },
                        NoOpOnSuccess.INSTANCE
                        );

            }

            @Override
            protected void onPageDownloaded(final String pageID, short pageDownloaded) {
                AppConstants.longInfo("thumbnail downloaded for pageID" + pageID);

                // pageDownloaded is the downloader's running count and replaces the counter
                // instead of being added to it.
                document.setThumbCount(pageDownloaded);
                calculateDownloadProgress(document);

                // A Realm is opened and closed for each event because this callback may run on a
                // thread other than the one that owns the field instance.
                Realm realm = null;

                try {
                    realm = Realm.getDefaultInstance();

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            RLMPage page = realm
                                    .where(RLMPage.class)
                                    .equalTo("mPageID", pageID)
                                    .findFirst();

                            if (page != null){
                                page.setThumbStatus(DownloadStatus.downloaded);
                            }
                    }});
                } finally {
                    if (realm != null){
                        realm.close();
                    }
                }


                // The flag is checked only after a successful page, so a run of failures does not
                // stop the downloader.
                if (stopRequested) {
                    thumbDownloader.stop();
                }
            }

        });

        thumbDownloader.startRollingDownload();

                // Full images follow the same pattern as thumbnails: the count goes into fullCount
                // and the status into the page's full status.
                document.setFullCount((short) 0);
                AWSFullDownloader fullDownloader = new AWSFullDownloader(document, document.getBaseURL());

                fullDownloader.setListener(new AWSFullDownloader.FullImageDownloaderListener() {

                    @Override
                    protected void onComplete() {

                        checkFinish(document);

                    }

                    @Override
                    protected void onPageFailure(String pageID, Exception exception) {

                        // Same as the thumbnail failure path, but counts and resets the full image.
                        document.setFullCount((short) (document.getFullCount() + 1));
                        realm
                                .executeTransactionAsync(
                                        new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                RLMPage page = realm
                                                        .where(RLMPage.class)
                                                        .equalTo("mPageID", pageID)
                                                        .findFirst();

                                                if (page != null){
                                                    page.setFullStatus(DownloadStatus.not_downloaded);
                                                }
                                            }
                                        },
                                        NoOpOnSuccessFull.INSTANCE
                                );

                    }

                    @Override
                    protected void onPageDownloaded(final String pageID, short pageDownloaded) {
                        document.setFullCount(pageDownloaded);
                        calculateDownloadProgress(document);


                        Realm realm = null;

                        try {
                            realm = Realm.getDefaultInstance();

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    RLMPage page = realm
                                            .where(RLMPage.class)
                                            .equalTo("mPageID", pageID)
                                            .findFirst();

                                    if (page != null){
                                        page.setFullStatus(DownloadStatus.downloaded);
                                    }
                            }});
                        } finally {
                            if (realm != null){
                                realm.close();
                            }
                        }


                        if (stopRequested){
                            fullDownloader.stop();
                        }
                    }



                });

                fullDownloader.startRollingDownload();

                // Links update only the link counter; no page record is written for them.
                document.setLinkCount((short) 0);
                LinkDownloader linkDownloader = new LinkDownloader(document);

                linkDownloader.setListener(linkDownloader.new LinkDownloaderListener() {

                    @Override
                    protected void onFinished() {

                        checkFinish(document);

                    }

                    @Override
                    protected void onProgress(short linkDownloaded) {
                        document.setLinkCount(linkDownloaded);

                        calculateDownloadProgress(document);
                        // As with the image downloaders, a stop request takes effect only after
                        // the next progress event.
                        if (stopRequested){
                            linkDownloader.stop();
                        }

                    }
                });

                linkDownloader.startRollingDownload();


    }



    /**
     * Resets the stop flag and the stored progress before anything else, so a stop from an earlier
     * download does not carry over. The progress write happens inside a transaction on the field
     * Realm, so the argument must belong to that Realm. The details request and the cover image
     * download then run in parallel.
     */
    public void downloadDocument(final RLMDocument documentToDownload){

        this.document = documentToDownload;
        stopRequested = false;
        realm.executeTransaction(r -> this.document.setDownloadProgress((short) 0));

        // Taken from the argument before the details arrive; the counters later compare against
        // this value.
        pagesCount = documentToDownload.getPageCount();

        GetDocumentsRepository documentsRepository = new GetDocumentsRepository();

        documentsRepository.executeDocumentDetails(documentToDownload.getCatalogName(), documentToDownload.getDocID(), new GetDocumentsRepository.DocumentsCallback<DataWrapper<RLMDocumentDetails>>() {
            @Override
            public void onResponse(DataWrapper<RLMDocumentDetails> detailsWrapper) {
                // If the wrapper has neither data nor a throwable, no download starts and no
                // callback is called.
                if (detailsWrapper.getData() != null) {

                    try (Realm db = Realm.getDefaultInstance()) {
                        db.executeTransaction(realm -> {
                            // Inserts the fetched details or replaces the stored ones with the
                            // same primary key.
                            realm.copyToRealmOrUpdate(detailsWrapper.getData());

                            RealmResults<RLMDocumentDetails> realmDetailList = realm.where(RLMDocumentDetails.class)
                                    .equalTo("mDocID", documentToDownload.getDocID())
                                    .findAll();

                            RealmResults<RLMDocument> storedDocuments = realm.where(RLMDocument.class)
                                    .equalTo("mDocID", documentToDownload.getDocID())
                                    .findAll();

                            // The stored copy, not documentToDownload, gets the details; the
                            // downloaders get an unmanaged copy of it, since they set its counters
                            // outside a transaction and from their own threads. first() needs at
                            // least one match for both the details and the document.
                            Objects.requireNonNull(storedDocuments.first()).setDetails(realmDetailList.first());
                            // The three downloaders are started from inside this transaction.
                            startRollingDownload(realm.copyFromRealm(storedDocuments.first()));

                        });
                    }
                } else if (detailsWrapper.getThrowable() != null) {

                    Throwable throwable = detailsWrapper.getThrowable();
                    // The status is reset on the passed document. The failure callback is then
                    // called directly on the callback's thread, not through the handler.
                    realm.executeTransaction(r -> documentToDownload.setDownloadStatus(DownloadStatus.not_downloaded));
                    mCallbacks.onDocumentDownloadFailure(throwable.getLocalizedMessage(), documentToDownload);

                }
            }
        });
        // The cover thumbnail is fetched on its own. The result is only logged and does not affect
        // the counters, progress or completion.
        ImageDownloader updateImageDownloader = new ImageDownloader();
        updateImageDownloader.downloadImage(
                documentToDownload.getThumbImagePath(),
                documentToDownload.getThumpURL(),
                new ImageDownloader.ImageListener() {

                    @Override
                    public void onSuccess() {
                        Log.e("On Success", "=====");
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.e("onFailure", "=====");
                    }

                }
        );
    }

    /**
     * Wraps the code and value in a message for the main-thread handler.
     */
    public void handleProgress( int what, short progress ){
        mHandler.obtainMessage( what, progress).sendToTarget();
    }

    /**
     * Same as handleProgress, for state codes such as success.
     */
    public void handleState( int what, String res){
        mHandler.obtainMessage( what, res).sendToTarget();

    }

    /**
     * Keeps a single listener, and a new call replaces the old one.
     */
    public void setListener (DocumentDownloadCallback callbacks){
        mCallbacks = callbacks;
    }

    /**
     * Only sets the flag; each downloader stops itself when it next reports progress.
     */
    public void stop(){
        stopRequested = true;
    }

}
