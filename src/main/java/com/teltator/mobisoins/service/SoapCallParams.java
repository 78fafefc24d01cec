/*
 * Bundles the Android context, credentials and endpoint of a call; the fields are package-private,
 * so only this package reads them.
 */
package com.teltator.mobisoins.service;

import android.content.Context;

import com.teltator.mobisoins.webservice.Credentials;

public final class SoapCallParams {
    Context context;
    Credentials session;
    String endpoint;

    public SoapCallParams(Context context, Credentials session, String endpoint) {
        this.context = context;
        this.session = session;
        this.endpoint = endpoint;
    }
}
