// A small stand-in for Realm's @PrimaryKey (io.realm), which Maven Central does not serve and whose native core cannot load on the JVM; not the library itself.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the field the store keys a model's objects by. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
