/*
 * Foreground service that owns one NearbyInterface for its lifetime and hands it to bound clients
 * through NearbyBinder. Each start creates a low-importance notification channel and promotes the
 * service to the foreground.
 */
package com.tormetra.android.signage.nearby;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NearbyService extends Service {

    /**
     * startForeground requires a non-zero notification id.
     */
    public static final int NOTIFICATION_ID = 13;
    NearbyBinder binder = new NearbyBinder();
    /**
     * Built together with the service, so every bound client gets the same interface.
     */
    private final NearbyInterface nearbyInterface = new NearbyInterface(NearbyService.this);

    @Override
    public void onCreate() {
        Log.d("SignageBasket", "ServiceCreated!");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelId = NearbyService.class.getName();
        String channelName = channelId + "Channel";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating an existing channel again updates it rather than adding a duplicate, so
        // repeated starts are harmless.
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId);
        b.setContentTitle("NearbyService");

        startForeground(NOTIFICATION_ID, b.build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class NearbyBinder extends Binder {
        public NearbyInterface getInterface() {
            return nearbyInterface;
        }
    }

}
