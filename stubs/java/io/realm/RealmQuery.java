// A small stand-in for Realm's RealmQuery (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Conditions over the model's field names, run against the store by findAll and findFirst. */
public class RealmQuery<E> {

    private final Class<E> mClass;
    private final List<Predicate<Object>> mConditions = new ArrayList<>();
    private Field mSortField;

    RealmQuery(Class<E> clazz) {
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, value, false);
    }

    private RealmQuery<E> condition(String fieldName, Object value, boolean equal) {
        Field field = Realm.field(mClass, fieldName);
        mConditions.add(object -> Objects.equals(Realm.read(field, object), value) == equal);
        return this;
    }

    /** Ascending, nulls first. */
    public RealmQuery<E> sort(String fieldName) {
        mSortField = Realm.field(mClass, fieldName);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (E object : Realm.all(mClass)) {
            if (mConditions.stream().allMatch(condition -> condition.test(object))) {
                results.add(object);
            }
        }
        if (mSortField != null) {
            results.sort((a, b) -> compare(Realm.read(mSortField, a), Realm.read(mSortField, b)));
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
