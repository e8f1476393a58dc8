/*
 * Serves the document viewer from Realm. It returns the stored document and fetches a page's links
 * as LiveData through PageDetailsRepository. It writes links and videos back onto the stored page,
 * each in its own transaction.
 */
package com.evmerix.viewModels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.web.repositories.PageDetailsRepository;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Map;

/**
 * Owns a Realm instance from construction until onCleared; the document it hands out is live only
 * while that instance is open.
 */
public class DocumentViewierViewModel extends AndroidViewModel {

    private Realm mDb;

    public DocumentViewierViewModel(@NonNull Application application) {
        super(application);
        mDb = Realm.getDefaultInstance();
    }

    @Override
    protected void onCleared() {
        mDb.close();
    }

    /**
     * Null when no document has this id.
     */
    public RLMDocument getDocumentByID(String docID) {
        return mDb.where(RLMDocument.class).equalTo("mDocID", docID).findFirst();
    }

    /**
     * Same call and argument order as LinkDownloader: catalog, document, 1-based page, version.
     */
    public LiveData<DataWrapper<Map<String, RealmList>>> loadLinks(String catalogName, String docID, Integer pageIndex, String version) {
        PageDetailsRepository repository = new PageDetailsRepository();
        return repository.executePageLinks(catalogName, docID, pageIndex, version, null);
    }

    public void saveLinksToPage(RealmList links, String pageID) {
        // executeTransaction runs on the calling thread, so the page is updated when this returns.
        // An unknown page id changes nothing.
        mDb.executeTransaction(tx -> {
            RLMPage page = tx.where(RLMPage.class).equalTo("mPageID", pageID).findFirst();
            if (page != null) {
                // A null list is stored as empty and the page is marked downloaded either way, so
                // DocumentFragment will not ask for its links again.
                page.setLinks(links != null ? links : new RealmList<>());
                page.setLinkStatus(DownloadStatus.downloaded);
            }
        });
    }

    public void saveVideosToPage(RealmList videos, String pageID) {
        mDb.executeTransaction(tx -> {
            RLMPage page = tx.where(RLMPage.class).equalTo("mPageID", pageID).findFirst();
            if (page != null) {
                // Leaves the link status alone. A non-empty video list by itself still makes
                // DocumentFragment treat the links as stored.
                page.setVideos(videos != null ? videos : new RealmList<>());
            }
        });
    }
}
