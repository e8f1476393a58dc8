/*
 * Exposes one document as LiveData, looked up by ID in a Realm instance that is opened in the
 * constructor and closed in onCleared. test writes a fixed two-level table of contents into a
 * document's details and returns that document.
 */
package com.evmerix.viewModels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMTOCItem;

import io.realm.Realm;
import io.realm.RealmList;

public class TOCViewModel extends AndroidViewModel {

    private MutableLiveData<RLMDocument> document = new MutableLiveData<>();

    public TOCViewModel(final Application app) {
        super(app);
        mDb = Realm.getDefaultInstance();
    }

    /**
     * Declared after the constructor but assigned there, so it is set before any other method
     * runs.
     */
    private Realm mDb;

    @Override
    protected void onCleared() {
        mDb.close();
    }

    public LiveData<RLMDocument> document() {
        return document;
    }

    /**
     * Posts null when no document has the ID; setValue must be called on the main thread.
     */
    public void loadDocumentWithID(String docID) {
        RLMDocument d = mDb.where(RLMDocument.class).equalTo("mDocID", docID).findFirst();
        document.setValue(d);
    }

    /**
     * Builds Header1 (page 4, no children) and Header2 (page 2) with two children on page 2, all
     * as new unmanaged objects. The list is set on the document's details inside a transaction on
     * mDb. A stored document with docID and non-null details is required.
     */
    public RLMDocument test(String docID) {
        RLMDocument d = mDb.where(RLMDocument.class).equalTo("mDocID", docID).findFirst();

        RealmList<RLMTOCItem> items = new RealmList<>();
        RLMTOCItem item1 = new RLMTOCItem();
        item1.setLabel("Header1");
        item1.setPageNumber(4);
        item1.setChildren(new RealmList<>());
        items.add(item1);

        RLMTOCItem item2 = new RLMTOCItem();
        item2.setLabel("Header2");
        item2.setPageNumber(2);

        RLMTOCItem i1 = new RLMTOCItem();
        i1.setLabel("Chield1");
        i1.setPageNumber(2);
        RLMTOCItem i2 = new RLMTOCItem();
        i2.setLabel("chield2");
        i2.setPageNumber(2);
        RealmList<RLMTOCItem> chields = new RealmList<>();
        chields.add(i1);
        chields.add(i2);

        item2.setChildren(chields);

        items.add(item2);

        mDb.executeTransaction(realm -> d.details.setTOCItems(items));

        return d;
    }


}
