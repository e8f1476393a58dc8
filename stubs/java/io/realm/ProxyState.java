// A small stand-in for Realm's ProxyState (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

/** The row a managed object sits in, as app/util/extras/GeneralHelpers.kt reads it. */
public final class ProxyState<E> {

    private final Row mRow;

    public ProxyState(Row row) {
        mRow = row;
    }

    public Row getRow$realm() {
        return mRow;
    }

    public interface Row {

        long getIndex();

        Table getTable();
    }

    public interface Table {

        String getName();
    }
}
