/*
 * Binds to NearbyService and queues calls made before the binding is ready. Each public method
 * either acts on the NearbyInterface at once or adds a Runnable to runOnServiceConnect, which
 * onConnect runs in order and then clears. Advertising as a cashbox registers this object as a
 * callback and stops after a timeout. Connection requests from second screens become a
 * SHOW_NEARBY_CONNECTION_DIALOG broadcast, and the answer comes back through acceptConnection or
 * rejectConnection. close removes the callback and unbinds.
 */
package com.tormetra.android.signage.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NearbyBasketConnector extends NearbyEndpointCallback {

    public static final String SHOW_NEARBY_CONNECTION_DIALOG = "show_nearby_connection_dialog";
    /**
     * In milliseconds: 300000 / 1000 = 300 s, i.e. five minutes.
     */
    private static final int ADVERTISING_TIMEOUT = 300000;
    private static final String TAG = NearbyBasketConnector.class.getName();
    /**
     * Static, so once a timeout has stopped advertising it stays true for every instance in this
     * process.
     */
    private static Boolean wasAdvertised = false;
    private final Context context;
    private final NearbyServiceConnection connection;
    private NearbyInterface nearbyInterface = null;
    /**
     * Adds the callback even when advertising is already running, so this connector still receives
     * connection requests; only a fresh start arms the timeout.
     */
    private final Runnable startAdvertisingTask = () -> {
        if (nearbyInterface != null) {
            nearbyInterface.addCallback(NearbyBasketConnector.this);
            if (!nearbyInterface.isAdvertising()) {
                nearbyInterface.startAdvertising("wipos", "cashbox");
                Log.d(TAG, "Started Advertising.");
                // After the timeout this stops advertising only if the interface is still bound
                // and still advertising, and only then sets wasAdvertised.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (nearbyInterface != null && nearbyInterface.isAdvertising()) {
                        nearbyInterface.stopAdvertising();
                        wasAdvertised = true;
                        Log.d(TAG, "Stopped Advertising");
                    }
                }, ADVERTISING_TIMEOUT);
            } else {
                Log.d(TAG, "Is already advertising");
            }
        }
    };

    /**
     * Tasks queued while unbound; onConnect runs them once in the order added and clears the list.
     */
    private final List<Runnable> runOnServiceConnect = new ArrayList<>();

    public NearbyBasketConnector(Context ctx, RequestHeaderProvider requestHeaderProvider) {
        context = ctx;
        Intent i = new Intent(ctx, NearbyService.class);

        connection = new NearbyServiceConnection(new NearbyServiceConnection.NearbyServiceConnectionCallback() {
            @Override
            public void onConnect(NearbyInterface inf) {
                nearbyInterface = inf;
                // Set before the queued tasks run, so they already see the header provider.
                nearbyInterface.setRequestHeaderProvider(requestHeaderProvider);
                for (Runnable r :
                        runOnServiceConnect) {
                    r.run();
                }
                runOnServiceConnect.clear();
            }

            @Override
            public void onDisconnect() {
                // Later calls queue again until the next onConnect.
                nearbyInterface = null;
            }
        });

        // BIND_AUTO_CREATE creates the service if needed; binding is asynchronous, so
        // nearbyInterface stays null until onConnect.
        ctx.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void startAdvertisingCashbox() {
        if (nearbyInterface != null)
            startAdvertisingTask.run();
        else
            runOnServiceConnect.add(startAdvertisingTask);
    }

    public synchronized void startService() {
        Intent i = new Intent(context, NearbyService.class);
        // A service started this way must call startForeground soon, which NearbyService does in
        // onStartCommand.
        context.startForegroundService(i);
    }

    public synchronized void close() {
        if (connection != null) {
            if (nearbyInterface != null)
                nearbyInterface.removeCallback(this);

            context.unbindService(connection);
        }
    }

    public synchronized void acceptConnection(String enp) {
        if (nearbyInterface != null)
            nearbyInterface.acceptConnection(enp);
        else
            runOnServiceConnect.add(() -> {
                nearbyInterface.acceptConnection(enp);
            });
    }

    public synchronized void rejectConnection(String enp) {
        if (nearbyInterface != null)
            nearbyInterface.rejectConnection(enp);
        else
            runOnServiceConnect.add(() -> {
                nearbyInterface.rejectConnection(enp);
            });
    }

    public synchronized boolean wasAdvertised() {
        return wasAdvertised;
    }

    @Override
    public synchronized void requestedConnection(String endpoint, String endpointType, String authName, Boolean incoming) {
        // Requests from other endpoint types are ignored; the broadcast carries the auth name,
        // endpoint and type for the dialog.
        if (endpointType.equals("secondscreen")) {
            Log.d(TAG, "Requested Connection From Secondscreen.");
            Intent i = new Intent(SHOW_NEARBY_CONNECTION_DIALOG);
            i.putExtra("auth", authName);
            i.putExtra("endpoint", endpoint);
            i.putExtra("type", endpointType);
            context.sendBroadcast(i);
        }
    }

    public synchronized void addEndpointListener(NearbyEndpointCollection.Listener listener) {
        if (nearbyInterface != null)
            nearbyInterface.addEndpointListener(listener);
        else
            runOnServiceConnect.add(() -> {
                nearbyInterface.addEndpointListener(listener);
            });
    }

    public synchronized void removeEndpointListener(NearbyEndpointCollection.Listener listener) {
        if (nearbyInterface != null)
            nearbyInterface.removeEndpointListener(listener);
        else
            runOnServiceConnect.add(() -> {
                nearbyInterface.removeEndpointListener(listener);
            });
    }

    /**
     * Runs the callback now if bound, otherwise queues it until onConnect.
     */
    public synchronized void runWithInterface(NearbyInterfaceCallback cb) {
        if (nearbyInterface != null)
            cb.run(nearbyInterface);
        else
            runOnServiceConnect.add(() -> {
                cb.run(nearbyInterface);
            });
    }

    public interface NearbyInterfaceCallback {
        void run(NearbyInterface nearbyInterface);
    }

}
