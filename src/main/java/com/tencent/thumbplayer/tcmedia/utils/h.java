/*
 * Classifies the active network into a small code and caches it in a volatile static. a reads the
 * cache and fills it on first use, b refreshes it, c computes the code without touching the cache,
 * and d gives the mobile subtype.
 */
package com.tencent.thumbplayer.tcmedia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network type: 0 none, 1 Wi-Fi, 2 mobile, 3 other; read once and kept until b.
 */
public class h {
    private static final int UNREAD = -1;
    private static volatile int a = UNREAD;

    public static int a(Context context) {
        if (a == UNREAD) {
            b(context);
        }
        return a;
    }

    public static int b(Context context) {
        a = c(context);
        return a;
    }

    static int c(Context context) {
        NetworkInfo info = active(context);
        // No active network, or one that is not connected, counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any type other than Wi-Fi or mobile gives 3.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
    }

    /** The mobile network type (TelephonyManager.NETWORK_TYPE_*), 0 when not on mobile. */
    static int d(Context context) {
        NetworkInfo info = active(context);
        // Unlike c, this skips the isConnected check, so a mobile network that is not connected
        // still gives its subtype.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtype() : 0;
    }

    private static NetworkInfo active(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
