/*
 * Keeps the app in the foreground while the courier is online, showing an ongoing notification on
 * the online_status channel and holding a partial wake lock. Each start rebuilds the channel and
 * notification from the title and text extras and promotes the service with notification ID 2001.
 * It asks for the location service type only on API 29 and later with a location permission. If
 * the foreground start fails it stops itself. It returns START_NOT_STICKY, so the system doesn't
 * recreate it after killing it; it also stops when the app's task is removed, and onDestroy
 * releases the lock.
 */
package uz.madaniyat.tezkor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.ChannelFactory;
import unnamed.ForegroundServices;
import unnamed.LargeIcons;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.PermissionUtils;

public final class OnlineService extends Service {

    // Keeps the CPU awake while the courier is marked online.
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras give empty title and text.
        String title = intent != null && intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
        String text = intent != null && intent.getStringExtra("text") != null ? intent.getStringExtra("text") : "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            // The title is passed to the channel factory as well as used as the notification
            // title.
            NotificationChannel channel = ChannelFactory.createOnlineChannel(title);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }

        Intent startIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, piFlags);

        NotificationBuilder builder = new NotificationBuilder(this, "online_status");
        builder.notification.icon = R.drawable.ic_notification;
        builder.setLargeIcon(LargeIcons.INSTANCE.load(this));
        builder.color = getColor(R.color.ic_launcher_background);
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.contentIntent = pendingIntent;
        Notification notification = builder.build();

        try {
            // The location service type is used only from API 29 on and with a location permission.
            boolean locPermGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && (
                    PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                );
            // Zero requests no foreground service type, used on older systems or without a
            // location permission.
            int fgsType = locPermGranted
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                : 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundServices.startForegroundApi34(this, 2001, notification, fgsType);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServices.startForegroundApi29(this, 2001, notification, fgsType);
            } else {
                startForeground(2001, notification);
            }
        } catch (Exception e) {
            // A failed foreground start stops the service before the wake lock is taken, so no
            // lock is left held.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Created once per instance; non-reference-counted, so the single release in onDestroy
        // frees it however many starts acquired it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tezkor:online");
            lock.setReferenceCounted(false);
            lock.acquire();
            wakeLock = lock;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends the online state instead of leaving the service running.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Checks isHeld so releasing a lock that is not held doesn't throw.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }
}
