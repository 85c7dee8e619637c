/*
 * Robolectric tests for OnlineService's start path. The first test grants fine location, starts
 * the service with title and text extras, and checks the foreground notification, its channel, its
 * wake lock, and that the wake lock is released when the service is destroyed. The second test
 * starts the service with no permission and a null intent. It expects foreground type 0 and empty
 * texts, and expects the service to stop itself once its task is removed.
 */
package uz.madaniyat.tezkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheOnlineNotificationAndHoldsTheWakeLock() {
        // Granting fine location is what leads to the location foreground type asserted below; the
        // second test skips this grant and expects type 0.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, OnlineService.class).putExtra("title", "Onlayn").putExtra("text", "Buyurtmalar kutilmoqda");
        // Only create() runs here, so onStartCommand can be called directly and its return value
        // checked.
        ServiceController<OnlineService> controller = Robolectric.buildService(OnlineService.class, intent).create();
        OnlineService service = controller.get();

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));

        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("online_status", notification.getChannelId());
        // The channel is looked up through the app's NotificationManager, so the start command
        // must have registered it there, not only referenced it by id.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("online_status");
        assertEquals("Onlayn", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals("Onlayn", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Buyurtmalar kutilmoqda", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.ic_launcher_background), notification.color);
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification must open MainActivity; the shadow exposes the intent the
        // PendingIntent was built from.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // getLatestWakeLock returns the most recently created wake lock, so this assumes the
        // service created one and nothing created another afterwards.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("tezkor:online", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());
        // Destroying the service must release the lock, otherwise the device would stay awake
        // after going offline.
        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void withoutPermissionOrIntentTheTypeAndTextsAreEmptyAndRemovingTheTaskStops() {
        OnlineService service = Robolectric.buildService(OnlineService.class).create().get();

        // With a null intent the title and text must come back as empty strings, not null; a null
        // would make the toString calls below throw.
        service.onStartCommand(null, 0, 1);

        assertEquals(0, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Removing the task, for example by swiping the app away, must make the service call
        // stopSelf.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
