/*
 * Runs a foreground service with a connected-device notification and a partial wake lock, so the
 * process and CPU keep working while an OBD adapter is searched for or connected. start and
 * searching both go through one private start path and differ only in the notification text. Each
 * start reposts the same notification, and onDestroy releases the wake lock.
 */
package com.syrotor.partner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service that keeps the process alive during an OBD session or adapter search. */
public final class ObdConnectionKeepAliveService extends Service {
    private static final String CHANNEL = "rg_obd_connection";
    /**
     * The fixed id lets a later start replace the searching notification with the connected one
     * instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 1208;
    /**
     * Kept across starts so that repeated onStartCommand calls reuse a single lock.
     */
    private PowerManager.WakeLock connectionWakeLock;

    static void start(Context context) {
        start(context, false);
    }

    /** Starts the service with the adapter-search notification. */
    static void searching(Context context) {
        start(context, true);
    }

    /**
     * The searching flag travels as the "connecting" extra, which onStartCommand reads back.
     */
    private static void start(Context context, boolean searching) {
        try {
            Intent intent = new Intent(context, ObdConnectionKeepAliveService.class)
                    .putExtra("connecting", searching);
            context.startForegroundService(intent);
        } catch (RuntimeException ignored) {
            // A refused foreground start is ignored.
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, ObdConnectionKeepAliveService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields the text for the connected state.
        boolean searching = intent != null && intent.getBooleanExtra("connecting", false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        var channel = new NotificationChannel(CHANNEL, "OBD-Verbindung",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Aktive Fahrzeugverbindung während der RG-Racing-App-Nutzung");
        manager.createNotificationChannel(channel);
        // Tapping the notification brings the existing ObdActivity to the front instead of
        // stacking a new one.
        var open = new Intent(this, ObdActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        var pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var notice = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(searching ? "RG-Racing OBD-Suche" : "RG-Racing OBD verbunden")
                .setContentText(searching ? "Adapter wird im Hintergrund gesucht"
                        : "Fahrzeugverbindung im Hintergrund aktiv")
                .setContentIntent(pending)
                .setOngoing(true).build();
        try {
            // API 29 and later take the connected-device foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION_ID, notice,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(NOTIFICATION_ID, notice);
            // Partial wake lock keeps the CPU running while adapter I/O blocks.
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null) {
                if (connectionWakeLock == null) {
                    connectionWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "RG-Racing:ObdConnection");
                    // The lock is not reference counted, so one release frees it however often
                    // start ran. acquire is skipped while the lock is held.
                    connectionWakeLock.setReferenceCounted(false);
                }
                if (!connectionWakeLock.isHeld()) connectionWakeLock.acquire();
            }
        } catch (RuntimeException ignored) {
            // If foreground promotion or the wake lock fails, the service stops itself.
            stopSelf();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (connectionWakeLock != null && connectionWakeLock.isHeld())
            connectionWakeLock.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
