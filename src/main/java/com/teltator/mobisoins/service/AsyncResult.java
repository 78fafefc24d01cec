/*
 * Carries a call's outcome as a value field and an error field.
 */
package com.teltator.mobisoins.service;

public final class AsyncResult<T> {
    public T value;
    public Exception error;
}
