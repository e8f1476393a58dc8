// A small stand-in for Realm's RealmResults (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

import java.util.ArrayList;

/** The objects a query matched, in the order of the store or of the query's sort. */
public class RealmResults<E> extends ArrayList<E> {

    /** Throws IndexOutOfBoundsException when nothing matched, as Realm does. */
    public E first() {
        return get(0);
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E object : this) {
            Realm.delete(object);
        }
        clear();
        return any;
    }
}
