/*
 * Holds a supplier type whose get may throw any checked exception.
 */
package com.teltator.mobisoins.service;

public final class Functions {
    public interface ThrowingSupplier<Res> {
        Res get() throws Exception;
    }
}
