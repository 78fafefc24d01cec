/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, written for this project: ACRA 4.9.2
 * (StreamReader, used by ACRA.init) refers to it, and the SDK 35 runtime no longer has it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
