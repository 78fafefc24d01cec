/*
 * A key/value pair implementing the raw Map.Entry: the key is fixed at construction, while
 * setValue swaps in the new value and returns the previous one.
 */
package com.teltator.mobisoins.webservice;

import java.util.Map;

public final class KeyValueEntry implements Map.Entry {
    /**
     * Public, so callers can read the key as a String without casting the result of getKey.
     */
    public final String key;
    private Object value;

    public KeyValueEntry(final String key, final Object value) {
        super();
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public Object setValue(final Object value) {
        Object oldValue = this.value;
        this.value = value;
        return oldValue;
    }

    @Override
    public Object getKey() {
        return this.key;
    }
}
