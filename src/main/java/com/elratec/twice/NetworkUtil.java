/*
 * Static helpers: a storage-state check that needs no context, and a connectivity check that needs
 * init() to have been called first.
 */
package com.elratec.twice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network checks for the cache.
 */
public final class NetworkUtil {

    /**
     * Volatile, so a context set by init on one thread is seen by isConnected on another; the
     * application context lives as long as the process.
     */
    private static volatile Context appContext;

    private NetworkUtil() {
    }

    /** Keeps the application context used by {@link #isConnected}. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when external storage is mounted read-write. */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the active network is connected; false before {@link #init}. */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        Context context = appContext;
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service and no active network both count as not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
