/*
 * Binds to TSEService and exposes its binder as a future that completes on the first connection.
 * ping chains the service's TSE ping onto that future.
 */
package com.tormetra.android.pos.fiscalisation.de;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tormetra.base.poji.tse.ITSE;

import java9.util.concurrent.CompletableFuture;

/** The connection to TSEService. Callers bind it themselves, or ping binds it with the context it was given. */
public class TSEServiceConnection implements ServiceConnection {

    private final Context context;
    private final CompletableFuture<IBinder> binder = new CompletableFuture<>();
    /**
     * Set from the result of bindService. A failed bind leaves it false, so the next ping tries to
     * bind again.
     */
    private boolean bound;

    public TSEServiceConnection(Context context) {
        this.context = context;
    }

    public CompletableFuture<IBinder> getTseServiceBinder() {
        return binder;
    }

    public CompletableFuture<ITSE> ping() {
        synchronized (this) {
            if (!bound && !binder.isDone()) {
                bound = context.bindService(new Intent(context, TSEService.class), this, Context.BIND_AUTO_CREATE);
            }
        }
        // The returned future stays pending until the service connects. The cast expects the
        // binder of the in-process TSEService.
        return binder.thenCompose(service -> ((TSEService.TSEBinder) service).ping());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // complete takes effect only once, so only the first connection's binder is kept and a
        // later one is ignored.
        binder.complete(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
