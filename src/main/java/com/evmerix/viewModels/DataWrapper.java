package com.evmerix.viewModels;

/**
 * The outcome of a load: the data, or the throwable that stopped it.
 */
public class DataWrapper<T> {

    private T data;
    private Throwable throwable;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
