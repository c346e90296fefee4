package xyz.jallevex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Foreground service held while a turn runs, so the request can finish in the background. */
public final class BackgroundWorkService extends Service {
    private static final String CHANNEL = "background_work";
    static final String EXTRA_ACTIVE = "active";

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Background work",
                NotificationManager.IMPORTANCE_LOW));
        int active = intent == null ? 1 : intent.getIntExtra(EXTRA_ACTIVE, 1);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("JalleVex")
                .setContentText(BackgroundWork.notificationText(active))
                .setOngoing(true)
                .build();
        // The type is the manifest's (dataSync).
        startForeground(1, n);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
