/*
 * Adapts Android's binding callbacks to a two-method callback. When the bound service connects,
 * its binder is cast to NearbyService.NearbyBinder, and the interface that binder returns is
 * handed on. A lost connection is reported as onDisconnect.
 */
package com.tormetra.android.signage.nearby;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Hands the bound NearbyService's interface to its callback. */
public class NearbyServiceConnection implements ServiceConnection {

    private final NearbyServiceConnectionCallback callback;

    public interface NearbyServiceConnectionCallback {
        void onConnect(NearbyInterface nearbyInterface);

        void onDisconnect();
    }

    public NearbyServiceConnection(NearbyServiceConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a binder from NearbyService; binding this connection to any
        // other service throws ClassCastException here.
        callback.onConnect(((NearbyService.NearbyBinder) service).getInterface());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        callback.onDisconnect();
    }
}
