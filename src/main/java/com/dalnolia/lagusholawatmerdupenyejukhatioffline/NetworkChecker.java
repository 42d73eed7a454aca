package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network.
 */
final class NetworkChecker {
    /** The application context, handed over by AudioCacheService when it is created. */
    static Context context;

    private NetworkChecker() {
    }

    /** True when ConnectivityManager reports an active network that is connected. */
    static boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
