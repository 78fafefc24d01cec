package com.teltator.mobisoins.service;

/**
 * Receives a call's outcome in onResult and a start signal in onStarted, called on the UI thread
 * before the work begins.
 */
public interface AsyncCallback {
    void onStarted();

    void onResult(AsyncResult res);
}
