/*
 * Realm transaction that writes the given publications with insertOrUpdate, adding new rows and
 * overwriting rows whose primary key already exists.
 */
package com.evmerix.viewModels;

import io.realm.Realm;
import io.realm.RealmList;

public final class PublicationsInsertTransaction implements Realm.Transaction {
    private final RealmList publications;

    @Override
    public final void execute(Realm realm) {
        realm.insertOrUpdate(publications);
    }

    public PublicationsInsertTransaction(RealmList publications) {
        super();
        this.publications = publications;
    }
}
