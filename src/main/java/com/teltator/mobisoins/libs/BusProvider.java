package com.teltator.mobisoins.libs;

/**
 * Holds one instance created at class load; every caller gets the same object.
 */
public final class BusProvider {
    private static final com.squareup.a.b bus = new com.squareup.a.b();

    public static com.squareup.a.b getBus() {
        return bus;
    }
}
