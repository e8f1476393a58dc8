// A small stand-in for the Pinterest PinIt SDK (com.pinterest.pinit), which Maven Central does not serve; not the library itself.
package com.pinterest.pinit;

/** Hears how PinIt.doPinIt went. */
public abstract class PinItListener {

    public abstract void onStart();

    public abstract void onComplete(boolean completed);

    public abstract void onException(Exception e);
}
