// A small stand-in for Realm's RealmResults (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

/** The objects a query matched, in the order of the store or of the query's sort. */
public class RealmResults<E> extends RealmList<E> {

    /** Throws IndexOutOfBoundsException when nothing matched, as Realm does. */
    public E first() {
        return get(0);
    }
}
