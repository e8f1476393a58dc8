// A small stand-in for Realm's RealmObjectProxy (io.realm.internal), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm.internal;

import io.realm.ProxyState;

public interface RealmObjectProxy {

    ProxyState<?> realmGet$proxyState();
}
