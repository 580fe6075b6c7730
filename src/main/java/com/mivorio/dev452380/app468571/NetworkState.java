package com.mivorio.dev452380.app468571;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks for the cache: is the media storage there, is a network connected. The
 * application context is handed over by AudioCacheService when it is created.
 */
public final class NetworkState {
    static Context appContext;

    private NetworkState() {
    }

    /** External storage, where the cache lives, is mounted. */
    public static boolean isMediaAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network is connected. */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
