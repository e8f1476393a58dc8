/*
 * Provides one shared Realm async-transaction success callback that does nothing, for callers that
 * must pass one.
 */
package com.evmerix.web.downloaders;

import io.realm.Realm;

public final class NoOpOnSuccess implements Realm.Transaction.OnSuccess {

  public static final NoOpOnSuccess INSTANCE = new NoOpOnSuccess();

  private NoOpOnSuccess() {}

  @Override
  public final void onSuccess() {

  }
}
