/*
 * Per-call holder for the addressing settings that the header writer reads.
 */
package com.calnetra.context;

import com.calnetra.addressing.AddressingInfo;

public final class CallContext {
    public AddressingInfo info;
}
