/*
 * Runs the app in Robolectric the way a phone would, feeding it input from -D properties. It
 * launches MainActivity with a handoff code, then grants location permissions and enables GPS.
 * Next it starts OnlineService, and then CourierLocationService with the same texts plus the
 * upload settings. Each simulated fix is followed by a stretch of simulated time in which uploads
 * can run. Finally it prints the notification channels and the state of each service, read from
 * package-visible fields, to stdout.
 */
package uz.madaniyat.tezkor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric, as a phone would run it (see README): not a test.
 * Input comes from -D properties; one that isn't given is empty, as the intents would carry it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    /**
     * Seconds of simulated time between two fixes, each advanced one second at a time by runFor.
     */
    private static final long FIX_GAP_SECONDS = 8;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity.class.getName())
            .putExtra("uz.madaniyat.tezkor.HANDOFF_CODE", System.getProperty("handoff", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Granted before the services start, so each service sees the permissions when its start
        // command runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Without the GPS provider enabled, simulated GPS fixes would not reach the service's
        // listener.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent online = new Intent(app, OnlineService.class)
            .putExtra("title", System.getProperty("title", "")).putExtra("text", System.getProperty("text", ""));
        OnlineService onlineService = Robolectric.buildService(OnlineService.class, online).create().startCommand(0, 1).get();
        // Copying the online intent gives the courier service the same title and text. In
        // order_ids, empty entries are dropped: "" yields an empty array and "3,,7" yields [3, 7],
        // while a non-number throws NumberFormatException.
        Intent courier = new Intent(online).setClass(app, CourierLocationService.class)
            .putExtra("token", System.getProperty("token", "")).putExtra("base_url", System.getProperty("base_url", ""))
            .putExtra("version", System.getProperty("version", ""))
            .putExtra("order_ids", Arrays.stream(System.getProperty("order_ids", "").split(","))
                .filter(id -> !id.isEmpty()).mapToInt(Integer::parseInt).toArray());
        CourierLocationService courierService = Robolectric.buildService(CourierLocationService.class, courier).create().startCommand(0, 1).get();

        // Fixes are separated by ";", each as "lat,lon[,accuracy]". For example,
        // "41.3,69.2,5;41.31,69.21" gives two fixes, the second with accuracy 0.
        for (String given : System.getProperty("fixes", "").split(";")) {
            if (given.isEmpty()) continue;
            String[] parts = given.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(parts[0]));
            fix.setLongitude(Double.parseDouble(parts[1]));
            fix.setAccuracy(parts.length > 2 ? Float.parseFloat(parts[2]) : 0f);
            fix.setTime(System.currentTimeMillis());
            // The elapsed time is taken from Robolectric's simulated clock, so the fix's age
            // agrees with the clock the service reads.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            System.out.println("fix: " + fix.getLatitude() + "," + fix.getLongitude() + " at " + SystemClock.elapsedRealtime() + " ms");
            // Delivers the fix to every listener registered for GPS on this LocationManager.
            shadowOf(locations).simulateLocation(fix);
            runFor(courierService, FIX_GAP_SECONDS);
        }

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : notifications.getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + " \"" + channel.getName() + "\" importance " + channel.getImportance());
        }
        System.out.println("handoff code kept: " + activity.handoffCode);
        print("online", onlineService);
        // The wake lock field may still be null if the service never acquired one, so it is
        // checked before isHeld.
        System.out.println("  wake lock held: " + (onlineService.wakeLock != null && onlineService.wakeLock.isHeld()));
        print("courier location", courierService);
        System.out.println("  wake lock held: " + (courierService.wakeLock != null && courierService.wakeLock.isHeld())
            + ", location updates: " + courierService.locationUpdatesActive
            + ", base url: " + courierService.settings.baseUrl + ", order ids: " + courierService.settings.orderIds
            + ", last fix: " + courierService.lastLocation + ", last upload start: " + courierService.lastSubmitTime + " ms");
    }

    /** Moves the simulated clock a second at a time, letting each upload finish before the next second. */
    private static void runFor(CourierLocationService service, long seconds) throws InterruptedException {
        for (long i = 0; i < seconds; i++) {
            // Advances the paused main looper's clock by one second and runs every task that falls
            // due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Waits at most 1000 × 20 ms, about 20 s of real time, for an upload to clear
            // submitInProgress. The sleeps give work outside the looper real time to run, and each
            // idle() runs whatever it posted back.
            for (int wait = 0; wait < 1000 && service.submitInProgress; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * A service that never entered the foreground has no notification, so only its id and stopped
     * flag are printed.
     */
    private static void print(String name, Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println(name + " service: stopped " + shadowOf(service).isStoppedBySelf() + ", foreground notification "
            + shadowOf(service).getLastForegroundNotificationId() + (notification == null ? "" : " on " + notification.getChannelId()
            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
