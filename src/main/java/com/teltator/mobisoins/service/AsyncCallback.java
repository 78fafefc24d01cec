package com.teltator.mobisoins.service;

/**
 * Receives a call's outcome in onResult and a separate completion signal in onFinished.
 */
public interface AsyncCallback {
    void onFinished();

    void onResult(AsyncResult res);
}
