/*
 * Provides one shared do-nothing success callback for Realm async transactions, used by the
 * full-image failure path.
 */
package com.evmerix.web.downloaders;

import io.realm.Realm;

public final class NoOpOnSuccessFull implements Realm.Transaction.OnSuccess {

  public static final NoOpOnSuccessFull INSTANCE = new NoOpOnSuccessFull();

  private NoOpOnSuccessFull() {}

  @Override
  public final void onSuccess() {

  }
}
