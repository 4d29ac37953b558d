package com.brivinex.albakaraalkochi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands in the application context from
 * its onCreate, before anything asks.
 */
public final class NetworkCheck {
    private static Context context;

    private NetworkCheck() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
