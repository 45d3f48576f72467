package com.calmevel.hyrz.network.koalahttp;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the parsed answer of a request. T is read from the subclass's generic superclass
 * (KoalaHttpUtils.parserClass), so it must be written as an anonymous subclass with a concrete T.
 * By default onResponse runs on the main thread; MODE.BACKGROUND runs it on the worker that sent
 * the request.
 */
public abstract class KoalaTaskListener<T> {

    public enum MODE {
        UI, BACKGROUND
    }

    private MODE mode;

    public KoalaTaskListener() {
        this(MODE.UI);
    }

    public KoalaTaskListener(MODE mode) {
        this.mode = mode;
    }

    /**
     * Called by RequestLogic on the worker thread once the request has finished.
     */
    public void onResponseResult(final T result) {
        if (mode == MODE.BACKGROUND) {
            onResponse(result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onResponse(result);
                }
            });
        }
    }

    protected abstract void onResponse(T result);
}
