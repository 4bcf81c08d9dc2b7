package com.quaralix.quaralix.network;

/**
 * A callback for network calls whose result and completion
 * we don't care about.
 */
public class EmptyCallback<T> extends LTCallback<T> {

    /**
     * Passing no context means a failure never shows a toast.
     */
    public EmptyCallback() {
        super(null);
    }

    @Override
    public void processData(T data) {

    }

    @Override
    public void finishLoading() {

    }
}
