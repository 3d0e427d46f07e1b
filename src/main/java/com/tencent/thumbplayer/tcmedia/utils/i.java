/*
 * Keeps one shared receiver that registers for connectivity broadcasts once it is bound to an
 * application context. On each broadcast it recomputes the network type and mobile subtype through
 * h.c and h.d. It calls every listener with the old and new values, but only when either value
 * changed. Listeners sit in a copy-on-write list, so adding one during a notification is
 * tolerated.
 */
package com.tencent.thumbplayer.tcmedia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's connectivity once given a Context, and tells every listener of a change.
 */
public class i extends BroadcastReceiver {
    public interface b {
        void a(int oldNetType, int newNetType, int oldMobileType, int newMobileType);
    }

    private static final i INSTANCE = new i();
    private final List<b> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private int netType, mobileType;

    public static i a() {
        return INSTANCE;
    }

    public void a(b listener) {
        listeners.add(listener);
    }

    public synchronized void a(Context context) {
        Context app = context.getApplicationContext();
        // Binding again with the same application context returns early, so the receiver is not
        // registered a second time for it.
        if (app == this.context) {
            return;
        }
        this.context = app;
        // The baseline is taken before registering, so the first broadcast is compared against the
        // state at bind time.
        netType = h.c(app);
        mobileType = h.d(app);
        app.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int oldNetType = netType, oldMobileType = mobileType;
        netType = h.c(context);
        mobileType = h.d(context);
        if (oldNetType != netType || oldMobileType != mobileType) {
            for (b listener : listeners) {
                listener.a(oldNetType, netType, oldMobileType, mobileType);
            }
        }
    }
}
