// A small stand-in for Realm (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One in-memory store, shared by every instance on every thread for the life of the process. It
 * holds the objects handed to it, and in turn the models they link to through fields and
 * RealmLists, one table per class, keyed by the field marked @PrimaryKey; objects without one are
 * appended. Write transactions run one at a time across threads.
 */
public class Realm implements Closeable {

    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean sInitialized;

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {

            void onSuccess();
        }
    }

    private Realm() {
    }

    /** Called once a process, by its Application: the process starts with an empty store. */
    public static void init(Context context) {
        WRITE_LOCK.lock();
        try {
            STORE.clear();
        } finally {
            WRITE_LOCK.unlock();
        }
        sInitialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!sInitialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    @Override
    public void close() {
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        WRITE_LOCK.unlock();
    }

    /** The transaction gets this instance. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Runs on a background thread; onSuccess then runs on the calling thread's looper, else the main one. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        ASYNC.execute(() -> {
            try (Realm realm = getDefaultInstance()) {
                realm.executeTransaction(transaction);
            }
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Throws if an object with the same primary key is stored. */
    public void insert(RealmModel object) {
        put(object, false, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    public void insertOrUpdate(RealmModel object) {
        put(object, true, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            insertOrUpdate(object);
        }
    }

    /** Stores the object itself, replacing any with the same primary key, and returns it. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        insertOrUpdate(object);
        return object;
    }

    /** The store holds the objects themselves, with no managed state, so the object is its own copy. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return object;
    }

    /** A null list stores nothing, as in Realm. */
    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        if (objects != null) {
            for (E object : objects) {
                stored.add(copyToRealmOrUpdate(object));
            }
        }
        return stored;
    }

    private static void put(Object object, boolean update, Set<Object> seen) {
        if (object == null || !seen.add(object)) {
            return;
        }
        Field key = primaryKey(object.getClass());
        synchronized (STORE) {
            List<Object> table = STORE.computeIfAbsent(object.getClass(), clazz -> new ArrayList<>());
            int at = -1;
            for (int i = 0; i < table.size() && at < 0; i++) {
                Object stored = table.get(i);
                if (stored == object || key != null && Objects.equals(read(key, stored), read(key, object))) {
                    at = i;
                }
            }
            if (at < 0) {
                table.add(object);
            } else if (table.get(at) != object) {
                if (!update) {
                    throw new IllegalArgumentException("Primary key value already exists: " + read(key, object));
                }
                table.set(at, object);
            }
        }
        for (Field field : fields(object.getClass())) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                put(value, update, seen);
            } else if (value instanceof RealmList) {
                for (Object item : (RealmList<?>) value) {
                    if (item instanceof RealmModel) {
                        put(item, update, seen);
                    }
                }
            }
        }
    }

    static void delete(Object object) {
        synchronized (STORE) {
            List<Object> table = STORE.get(object.getClass());
            if (table != null) {
                table.removeIf(stored -> stored == object);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> all(Class<E> clazz) {
        synchronized (STORE) {
            List<Object> table = STORE.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
