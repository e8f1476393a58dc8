// A small stand-in for Realm's RealmList (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /** Removes every element from the store and empties this list. */
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E object : this) {
            Realm.delete(object);
        }
        clear();
        return any;
    }
}
