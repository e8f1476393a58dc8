/*
 * Backs the home screen: holds one Realm instance for the ViewModel's lifetime and publishes
 * documents, settings and bulk-download progress as LiveData of DataWrapper, which carries either
 * data or a throwable. Each repository response is merged into Realm in one transaction, and the
 * document list is then read back from Realm before it is posted. The main catalog's publication
 * ID comes from publications stored in Realm, which loadSettings writes, so document loads do
 * nothing until that publication is stored. Per-document downloaders are kept in a list so their
 * listeners can be swapped or all stopped together.
 */
package com.evmerix.viewModels;

import static android.content.ContentValues.TAG;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.R;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Settings;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMDocumentDetails;
import com.evmerix.ds.realm.RLMPublication;
import com.evmerix.web.downloaders.DocumentDownloader;
import com.evmerix.web.downloaders.DocumentQueueDownload;
import com.evmerix.web.downloaders.DownloadObject;
import com.evmerix.web.repositories.GetDocumentsRepository;
import com.evmerix.web.repositories.GetDocumentsRepository.DocumentsCallback;
import com.evmerix.web.repositories.SettingsRepository;
import com.evmerix.web.repositories.SettingsRepository.SettingsCallback;
import com.evmerix.web.serializers.PublicationsListParser;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class HomeViewModel extends AndroidViewModel {


    /**
     * Created lazily by allDocumentsDownloadObjectObservable, which must run before
     * downloadAllDocuments because that method sets the value without a null check.
     */
    private MutableLiveData<DataWrapper<DownloadObject>> allDocumentsDownloadObject;
    private DocumentQueueDownload allDocumentsDownloader;
    /**
     * Created lazily by appSettingsObservable; loadSettings posts to it without a null check, so
     * it must be observed first.
     */
    private MutableLiveData<DataWrapper<Settings>> appSettings;
    /**
     * Opened in the constructor and closed in onCleared. A Realm instance is bound to the thread
     * that opened it, so every method and repository callback that uses it must run on that
     * thread.
     */
    private Realm mDb;
    private RealmList<RLMPublication> mPublicationsList;
    private MutableLiveData<DataWrapper<RealmResults<RLMDocument>>> documents;

    /**
     * Finds the publication whose stored name equals the main_catalog_key string resource and
     * returns its ID. Returns null when no such publication is stored yet.
     */
    private String publicationID() {
        String pubName = AppContext.mcontext.getString(R.string.main_catalog_key);
        RLMPublication publication = mDb.where(RLMPublication.class).equalTo("mPublicationname", pubName).findFirst();
        if (publication != null) {
            return publication.getPublicationID();
        }
        return null;
    }

    /**
     * Same lookup as publicationID but for a name the caller supplies; returns null when no stored
     * publication has that name.
     */
    private String publicationIDByName(String pubName) {
        RLMPublication publication = mDb.where(RLMPublication.class).equalTo("mPublicationname", pubName).findFirst();
        if (publication != null) {
            return publication.getPublicationID();
        }
        return null;
    }

    /**
     * Downloaders started by downloadDocument, kept until removeDownloaderForDocument or
     * stopAllDownloads drops them, so that listener updates reach them.
     */
    private ArrayList<DocumentDownloader> downloaders = new ArrayList<>();

    public HomeContentType contentType = HomeContentType.DOCUMENTS;

    /**
     * Must run inside a write transaction (tx). It chains one notEqualTo per incoming document,
     * which Realm combines with AND, then restricts the query to the publication. The result is
     * the stored documents of that publication that the new list no longer contains. For example,
     * stored A, B, C and incoming B, D select A and C. An empty list selects every document of the
     * publication.
     */
    private void removeDocumentsNotIn(ArrayList<RLMDocument> arrDoc, String publicationID,Realm tx){
        RealmQuery<RLMDocument> query = tx.where(RLMDocument.class);
        for (RLMDocument d: arrDoc) {
            query = query.notEqualTo("mDocID", d.getDocID());
        }
        RealmResults<RLMDocument> staleDocuments = query.equalTo("mPublisherID", publicationID).findAll();
        // Files are deleted while the objects are still valid; after deleteAllFromRealm their
        // fields can no longer be read.
        for (RLMDocument d: staleDocuments) {
            d.deleteFiles();
        }
        staleDocuments.deleteAllFromRealm();
    }

    public HomeViewModel(@NonNull Application application) {
        super(application);
        mDb = Realm.getDefaultInstance();
    }

    public LiveData<DataWrapper<DownloadObject>> allDocumentsDownloadObjectObservable(){
        if (allDocumentsDownloadObject == null) allDocumentsDownloadObject = new MutableLiveData<>();
        return allDocumentsDownloadObject;
    }

    public LiveData<DataWrapper<Settings>> appSettingsObservable(){
        if (appSettings == null) appSettings = new MutableLiveData<>();
        return appSettings;
    }

    @Override
    protected void onCleared() {
        mDb.close();
    }

    /**
     * Created lazily; loadCachedDocuments and the error path of loadDocuments set the value
     * without a null check, so this must be called first.
     */
    public LiveData<DataWrapper<RealmResults<RLMDocument>>> documentsObservable(){
        if (documents == null) documents = new MutableLiveData<>();
        return documents;
    }

    /**
     * Queues every stored document, of any publication, and maps the queue's callbacks onto
     * allDocumentsDownloadObject. Progress becomes downloading with its percent, success becomes
     * downloaded, and failure becomes not_downloaded with the error as throwable; both of the last
     * two report percent 0.
     */
    public void downloadAllDocuments() {
        RealmResults<RLMDocument> rs = mDb.where(RLMDocument.class).findAll();

        DataWrapper<DownloadObject> dataWrapper = new DataWrapper<>();
        // Posted before the queue starts, so observers see downloading at 0% before any progress
        // arrives.
        dataWrapper.setData(new DownloadObject((short) 0, DownloadStatus.downloading));
        allDocumentsDownloadObject.setValue(dataWrapper);

        allDocumentsDownloader = new DocumentQueueDownload(rs);

        allDocumentsDownloader.setListener(new DocumentQueueDownload.DocumentQueueDownloadCallback() {
            @Override
            public void onDocumentsDownloadFailure(String error) {
                DataWrapper<DownloadObject> dataWrapper = new DataWrapper<>();
                dataWrapper.setData(new DownloadObject((short)0, DownloadStatus.not_downloaded));
                dataWrapper.setThrowable(new Throwable(error));
                allDocumentsDownloadObject.setValue(dataWrapper);
                Log.d(TAG, "onDocumentsDownloadFailure" + error);
            }
            @Override
            public void onDocumentsDownloadProgress(short percent) {
                DataWrapper<DownloadObject> dataWrapper = new DataWrapper<>();
                dataWrapper.setData(new DownloadObject(percent, DownloadStatus.downloading));
                allDocumentsDownloadObject.setValue(dataWrapper);
                Log.d(TAG, "onDocumentsDownloadProgress" + percent);
            }
            @Override
            public void onDocumentsDownloadSuccess() {
                DataWrapper<DownloadObject> dataWrapper = new DataWrapper<>();
                dataWrapper.setData(new DownloadObject((short)0, DownloadStatus.downloaded));
                allDocumentsDownloadObject.setValue(dataWrapper);
            }
        });
        allDocumentsDownloader.startRollDownload();
    }

    /**
     * The listener is set before the download starts. Tracking the downloader lets updateListeners
     * and stopAllDownloads reach it later.
     */
    public void downloadDocument(RLMDocument doc, DocumentDownloader.DocumentDownloadCallback listener) {
        DocumentDownloader downloader = DocumentDownloader.getInstance();
        downloader.setListener(listener);
        downloaders.add(downloader);
        downloader.downloadDocument(doc);
    }

    public RLMDocument getDocumentByID(String docID) {
        return mDb.where(RLMDocument.class).equalTo("mDocID", docID).findFirst();
    }



    /**
     * Each call builds a new repository and returns the LiveData it produces; nothing is written
     * to Realm here (saveDocumentDetails does that).
     */
    public LiveData<DataWrapper<RLMDocumentDetails>> getDocumentDetailsObservable(String docID, String publicationID) {
        GetDocumentsRepository repository = new GetDocumentsRepository();
        return repository.executeDocumentDetails(docID, publicationID, null);
    }

    /**
     * Posts a live, title-sorted query of the main catalog's documents, so later Realm writes show
     * up in the same results. Does nothing when the catalog publication is not stored.
     */
    public void loadCachedDocuments() {
        String publicationID = publicationID();
        if (publicationID == null) return;
        DataWrapper<RealmResults<RLMDocument>> dataWrapper = new DataWrapper<>();
        dataWrapper.setData(mDb.where(RLMDocument.class).equalTo("mPublisherID", publicationID).sort("title").findAll());
        documents.setValue(dataWrapper);
    }

    /**
     * Resolves the publication by name, possibly to null, which is passed on as is. It then
     * forwards the repository's answer: either the data as a String document ID or the throwable.
     * A response with neither, or a null callback, reports nothing.
     */
    public void loadDocumentIDBy(String docID, String publicationName, DocumentsCallback<DataWrapper> callback) {

        String publicationID =  publicationIDByName(publicationName);

        GetDocumentsRepository repository = new GetDocumentsRepository();
        repository.getDocumentIDBy(docID, publicationID, new DocumentsCallback<DataWrapper>() {
            @Override
            public void onResponse(DataWrapper documentIDWrapper) {

                DataWrapper documentWrapper = new DataWrapper<>();

                if (documentIDWrapper.getData() != null) {
                    // Shadows the docID parameter; this is the ID the repository returned.
                    String docID = (String)documentIDWrapper.getData();

                    documentWrapper.setData(docID);
                    if (callback == null) return;
                    callback.onResponse(documentWrapper);
                } else if (documentIDWrapper.getThrowable() != null) {
                    documentWrapper.setThrowable(documentIDWrapper.getThrowable());
                    if (callback == null) return;
                    callback.onResponse(documentWrapper);
                }
            }
        });
    }

    /**
     * Fetches the main catalog's document list, syncs Realm to it in one transaction, then posts
     * the cached query through loadCachedDocuments. On error only the throwable is posted; a
     * response with neither data nor throwable posts nothing.
     */
    public void loadDocuments() {

        String publicationID = publicationID();
        if (publicationID == null) return;
        GetDocumentsRepository repository = new GetDocumentsRepository();
        repository.executeGetDocumentsAPI(publicationID, new DocumentsCallback<DataWrapper<ArrayList<RLMDocument>>>() {
            @Override
            public void onResponse(DataWrapper<ArrayList<RLMDocument>> dataWrapper) {
                DataWrapper<RealmResults<RLMDocument>> docs = new DataWrapper<>();
                if (dataWrapper.getData() != null) {
                    ArrayList<RLMDocument> data = dataWrapper.getData();
                    mDb.executeTransaction(tx -> {
                        removeDocumentsNotIn(data, publicationID, tx);
                        for (RLMDocument doc : data) {
                            // Existing rows are updated field by field rather than replaced, so
                            // fields not copied here, such as details and saved publish date, keep
                            // their local values.
                            RLMDocument storedDoc = tx.where(RLMDocument.class).equalTo("mDocID", doc.getDocID()).findFirst();
                            if (storedDoc != null) {
                                storedDoc.setPublishDate(doc.getPublishDate());
                                storedDoc.setLastModifiedDate(doc.getLastModifiedDate());
                                storedDoc.setTitle(doc.getTitle());
                                storedDoc.setPDFFileName(doc.getPDFFileName());
                                storedDoc.setBaseURL(doc.getBaseURL());
                                storedDoc.setPageCount(doc.getPageCount());
                                storedDoc.setThumpURL(doc.getThumpURL());
                                storedDoc.setPageURL(doc.getPageURL());

                                // A stored downloading status is reset to not_downloaded; every
                                // other status is kept.
                                if (storedDoc.getDownloadStatus() == DownloadStatus.downloading) {
                                    storedDoc.setDownloadStatus(DownloadStatus.not_downloaded);
                                }
                            } else {
                                // New rows get the publisher ID here, because the pruning and the
                                // cached query both filter on mPublisherID.
                                doc.setPublisherID(publicationID);
                                tx.insert(doc);
                            }
                        }
                    });
                    // Reads back from Realm instead of posting the parsed list, so observers get
                    // managed, sorted results.
                    loadCachedDocuments();
                }
                else if (dataWrapper.getThrowable() != null){
                    docs.setThrowable(dataWrapper.getThrowable());
                    documents.setValue(docs);
                }
            }
        });
    }


    /**
     * Syncs a named publication's documents like loadDocuments, but updates only the publish date
     * of existing rows. It then returns to the callback the stored document with the given ID in
     * that publication, or null data if that document is absent.
     */
    public void loadDocumentsByPublicationName(String publicationName, String docID, DocumentsCallback<DataWrapper> callback) {

        String publicationID = publicationIDByName(publicationName);

        GetDocumentsRepository repository = new GetDocumentsRepository();
        repository.getDocumentsForPublication(publicationID, new DocumentsCallback<DataWrapper> () {
            @Override
            public void onResponse(DataWrapper dataWrapper) {

                DataWrapper<RLMDocument> dW = new DataWrapper<>();

                if (dataWrapper.getData() != null) {
                    ArrayList<RLMDocument> data = (ArrayList<RLMDocument>)dataWrapper.getData();
                    mDb.executeTransaction(tx -> {
                        removeDocumentsNotIn(data,publicationID,tx); //Remove documents which are not in the list and their files
                        for (RLMDocument doc : data) {
                            RLMDocument storedDoc = tx.where(RLMDocument.class).equalTo("mDocID", doc.getDocID()).findFirst();
                            if (storedDoc != null) {
                                storedDoc.setPublishDate(doc.getPublishDate());
                                if (storedDoc.getDownloadStatus() == DownloadStatus.downloading) {
                                    storedDoc.setDownloadStatus(DownloadStatus.not_downloaded);
                                }
                            } else {
                                doc.setPublisherID(publicationID);
                                tx.insert(doc);
                            }
                        }
                    });

                    // When the name matched no publication, the sync above still runs but no
                    // result is reported.
                    if (publicationID == null) return;

                    // Read after the transaction has committed, so it sees documents inserted just
                    // now.
                    RLMDocument d = mDb.where(RLMDocument.class).equalTo("mPublisherID", publicationID).equalTo("mDocID", docID).findFirst();
                    dW.setData(d);
                    if (callback == null) return;
                    callback.onResponse(dW);
                } else if (dataWrapper.getThrowable() != null) {
                    dW.setThrowable(dataWrapper.getThrowable());

                    if (callback == null) return;
                    callback.onResponse(dW);
                }
            }
        });
    }

    /**
     * Fetches settings, then the publications list for the settings' publication ID. If the
     * settings response has no data, it is posted to appSettings as it came.
     */
    public void loadSettings() {
        SettingsRepository repository = new SettingsRepository();
        repository.executeSettings(new SettingsCallback<DataWrapper>() {
            @Override
            public void onResponse(DataWrapper dataWrapper) {
                if (dataWrapper.getData() != null) {
                    Settings setting = (Settings)dataWrapper.getData();

                    SettingsRepository repository = new SettingsRepository();
                    repository.executePublicationsListAPI(setting.getPublicationId(), new PublicationsListParser.PublicationsListParserListener() {

                        @Override
                        public void onSuccess(RealmList<RLMPublication> publications) {
                            mPublicationsList = publications;
                            mDb.executeTransaction(new PublicationsInsertTransaction(publications));
                            // Settings are posted only after the publications are stored, so
                            // publicationID() can resolve the main catalog once observers react.
                            appSettings.setValue(dataWrapper);
                        }

                        @Override
                        public void onFailure(String error) {
                            // On failure the fetched settings are dropped and observers get only
                            // the error.
                            DataWrapper<Settings> dW = new DataWrapper<>();
                            dW.setThrowable(new Throwable(error));
                            appSettings.setValue(dW);
                        }
                    });
                } else {
                    appSettings.setValue(dataWrapper);
                }
            }
        });
    }

    /**
     * Joins two numbers with a dot. nextLong can be negative and % keeps the sign, so each part
     * lies between -79999999999998 and 99999999999998. For example, a remainder of 5 gives
     * 10000000000005.
     */
    public String randomCacheInvalidateToken()
    {
        Random random = new Random();
        long a = random.nextLong() % 89999999999999L + 10000000000000L;
        long b = random.nextLong() % 89999999999999L + 10000000000000L;
        return "" + a + "." + b;
    }

    /**
     * Drops every tracked downloader whose document has the same ID, duplicates included, without
     * stopping it.
     */
    public void removeDownloaderForDocument(RLMDocument doc) {
        for (Iterator<DocumentDownloader> iterator = downloaders.iterator(); iterator.hasNext(); ) {
            DocumentDownloader downloader = iterator.next();
// Remove the current element from the iterator and the list.
            if (downloader.document.getDocID().equals(doc.getDocID())) {
                iterator.remove();
            }
        }
    }

    /**
     * The document is looked up inside the write transaction. copyToRealmOrUpdate stores the
     * details, replacing a stored object with the same primary key, and the managed copy is linked
     * to the document. If no document has docID, nothing is written.
     */
    public void saveDocumentDetails(RLMDocumentDetails details, String docID) {
        mDb.executeTransaction(tx -> {
            RLMDocument d= getDocumentByID(docID);
            if (d != null) {
            d.details = tx.copyToRealmOrUpdate(details);
            }
        });

    }

    /**
     * doc must be a managed object of mDb, since it is modified inside mDb's transaction. Reaching
     * downloaded copies the last-modified date into savedPublishDate; other statuses leave that
     * field unchanged.
     */
    public void saveDownloadStatus(RLMDocument doc, DownloadStatus status, short percent) {
        mDb.executeTransaction(tx-> {
            doc.setDownloadStatus(status);
            doc.setDownloadProgress(percent);
            if (status == DownloadStatus.downloaded) {
                doc.savedPublishDate = doc.getLastModifiedDate();
            }
        });
    }

    /**
     * Stops each tracked downloader and removes it through the iterator, which avoids a
     * ConcurrentModificationException; the list is empty afterwards.
     */
    public void stopAllDownloads() {
        for (Iterator<DocumentDownloader> iterator = downloaders.iterator(); iterator.hasNext(); ) {
            DocumentDownloader downloader = iterator.next();
            downloader.stop();
            iterator.remove();
        }
    }

    /**
     * Points every tracked downloader, including finished ones not yet removed, at the new
     * listener; updateListeners does the same.
     */
    public void updateDownloadingListener(DocumentDownloader.DocumentDownloadCallback listener) {
        for (DocumentDownloader downloader: downloaders) {
            downloader.setListener(listener);
        }
    }

    public void updateListeners(DocumentDownloader.DocumentDownloadCallback listener) {
        for (DocumentDownloader downloader: downloaders) {
            downloader.setListener(listener);
        }
    }
}
