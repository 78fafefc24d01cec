/*
 * Broadcast receiver base that turns each received broadcast into one of two callbacks. The choice
 * depends on AppUtils.isNetworkAvailable, with the Wi-Fi only setting honoured.
 */
package com.teltator.mobisoins.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NetworkInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isNetworkAvailable(context, false)) {
            onNetworkAvailable();
        } else {
            onNetworkUnavailable();
        }
    }

    public abstract void onNetworkAvailable();
    public abstract void onNetworkUnavailable();
}
