/*
 * Holds one process-wide Otto event bus, created when the class loads and returned by getBus.
 */
package com.teltator.mobisoins.libs;

public final class BusProvider {
    private static final com.squareup.otto.Bus bus = new com.squareup.otto.Bus();

    public static com.squareup.otto.Bus getBus() {
        return bus;
    }
}
