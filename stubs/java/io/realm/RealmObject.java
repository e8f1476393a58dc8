// A small stand-in for Realm's RealmObject (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

/** Base class of the models; it holds no fields, so Gson and the store see only the model's own. */
public abstract class RealmObject implements RealmModel {
}
