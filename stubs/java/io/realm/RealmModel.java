// A small stand-in for Realm's RealmModel (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm;

public interface RealmModel {
}
