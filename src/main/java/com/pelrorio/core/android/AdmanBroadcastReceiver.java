/*
 * A receiver tied to one context and one action: init registers it, done unregisters it, and each
 * received intent goes to processReceive.
 */
package com.pelrorio.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the broadcasts of one action between init() and done().
 */
public abstract class AdmanBroadcastReceiver extends BroadcastReceiver {
    private final Context context;
    private final String action;

    public AdmanBroadcastReceiver(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    public void init() {
        IntentFilter filter = new IntentFilter(action);
        // On Android 13 and later the exported flag is given explicitly; RECEIVER_EXPORTED also
        // admits broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void done() {
        // Must follow init on the same receiver, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        processReceive(context, intent);
    }

    public abstract void processReceive(Context context, Intent intent);
}
