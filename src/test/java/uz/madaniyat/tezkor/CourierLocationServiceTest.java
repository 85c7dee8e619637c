/*
 * Robolectric tests that drive CourierLocationService through its public fields. Each test starts
 * the service with courierIntent, feeds fixes through the shadow LocationManager and advances the
 * main looper's clock to fire the service's handler posts. setUp grants fine location, enables
 * only the GPS provider and runs a local HTTP server that records every request. Uploads run off
 * the main thread, which is why the tests wait on a blocking queue and on awaitAttemptEnd rather
 * than only idling the looper.
 */
package uz.madaniyat.tezkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CourierLocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    /**
     * Filled on the HTTP server's thread and read on the test thread, so it has to be a
     * thread-safe queue; each entry is request line, Authorization header, body.
     */
    private final BlockingQueue<String[]> uploads = new LinkedBlockingQueue<>();
    private HttpServer backend;

    @Before
    public void setUp() throws Exception {
        // Without this permission the service stops at once, as
        // emptyTokenOrNoPermissionStopsTheService shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only GPS is enabled, so a started service should listen on that provider alone.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Port 0 lets the system pick a free port; tests read it back through
        // getAddress().getPort().
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            uploads.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
    }

    @After
    public void tearDown() {
        // Stops with no grace delay, so the next test's server starts on a fresh port.
        backend.stop(0);
    }

    @Test
    public void startKeepsTheSettingsAndRunsInTheForeground() {
        ServiceController<CourierLocationService> controller = Robolectric.buildService(CourierLocationService.class).create();
        CourierLocationService service = controller.get();

        // Two trailing slashes in the base URL must be dropped, as the baseUrl assertion below
        // expects.
        assertEquals(Service.START_STICKY, service.onStartCommand(courierIntent("http://127.0.0.1:1//"), 0, 1));

        assertEquals("tok", service.settings.token);
        assertEquals("http://127.0.0.1:1", service.settings.baseUrl);
        // The int[] extra {7, 9} is expected back as a List of Integer.
        assertEquals(Arrays.asList(7, 9), service.settings.orderIds);

        // The foreground notification is expected under id 2002.
        assertEquals(2002, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Kuryer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Yo'lda", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Ongoing keeps the notification from being swiped away, and alert-once keeps any update
        // from sounding again.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("courier_location");
        assertEquals("courier_location", notification.getChannelId());
        // The channel takes its name from the intent's title extra.
        assertEquals("Kuryer", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // The service is expected to take a wake lock while it runs.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("tezkor:courier-location", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());
        // Exactly the service's own listener is registered, and only on GPS, since the network
        // provider is disabled.
        assertEquals(Arrays.asList(service.locationListener), shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Destroying the service must stop location updates, release the wake lock and shut down
        // the upload executor.
        controller.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(wakeLock.isHeld());
        assertTrue(service.executor.isShutdown());
    }

    /**
     * A last-known fix may seed lastLocation only when it is younger than two minutes; across
     * providers the newest one wins.
     */
    @Test
    public void onlyALastKnownFixYoungerThanTwoMinutesSeedsTheService() {
        // 121 s old is just past the two-minute limit, so the service starts with no fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fixAgo(41.30, 121_000));
        assertNull(start(courierIntent("http://127.0.0.1:1")).lastLocation);

        Location newest = fixAgo(41.31, 30_000);
        // GPS has a 60 s old fix and network a 30 s old one; the network fix wins on age even
        // though that provider is disabled.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fixAgo(41.32, 60_000));
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newest);
        assertSame(newest, start(courierIntent("http://127.0.0.1:1")).lastLocation);
    }

    /**
     * A sticky restart passes a null intent, and the service must rebuild every setting from what
     * the first start saved.
     */
    @Test
    public void restartWithoutAnIntentRestoresTheSavedSettings() {
        // This first start saves the settings to preferences.
        start(courierIntent("http://127.0.0.1:1"));
        CourierLocationService restarted = Robolectric.buildService(CourierLocationService.class).create().get();

        // Still START_STICKY, and the service returns to the foreground with the restored
        // settings.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));

        assertEquals("tok", restarted.settings.token);
        assertEquals("http://127.0.0.1:1", restarted.settings.baseUrl);
        assertEquals("2.1", restarted.settings.version);
        assertEquals("Yo'lda", restarted.settings.text);
        assertEquals(Arrays.asList(7, 9), restarted.settings.orderIds);
        assertEquals(2002, shadowOf(restarted).getLastForegroundNotificationId());
    }

    /**
     * Either stop case returns START_NOT_STICKY and calls stopSelf.
     */
    @Test
    public void emptyTokenOrNoPermissionStopsTheService() {
        // Saves settings first, so the empty-preferences check below shows they were cleared, not
        // merely never written.
        start(courierIntent("http://127.0.0.1:1"));
        CourierLocationService service = Robolectric.buildService(CourierLocationService.class).create().get();
        // An empty token makes the settings invalid.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(courierIntent("http://127.0.0.1:1").putExtra("token", ""), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(app.getSharedPreferences("courier_location", Context.MODE_PRIVATE).getAll().isEmpty());

        // Without the permission the service stops before it ever enters the foreground.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(CourierLocationService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(courierIntent("http://127.0.0.1:1"), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * One upload, checked field by field against what the local server received, then a check that
     * a second fix shifts the first into previousLocation.
     */
    @Test
    public void aFixIsUploadedToTheBackend() throws Exception {
        // A single trailing slash is trimmed too, so the path arrives as /courier/location and not
        // //courier/location.
        CourierLocationService service = start(courierIntent("http://127.0.0.1:" + backend.getAddress().getPort() + "/"));

        shadowOf(locations).simulateLocation(fixAgo(41.311, 0));
        // Idling runs the posted callbacks on the main thread, while the POST itself runs on the
        // executor; the poll waits up to 10 s for it.
        shadowOf(Looper.getMainLooper()).idle();

        String[] upload = uploads.poll(10, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertEquals("POST /courier/location", upload[0]);
        assertEquals("Bearer tok", upload[1]);
        JSONObject body = new JSONObject(upload[2]);
        assertEquals(41.311, body.getDouble("lat"), 1e-9);
        // 69.279 and accuracy 5 are the fixed longitude and accuracy that fixAgo stamps on every
        // fix.
        assertEquals(69.279, body.getDouble("lng"), 1e-9);
        assertEquals(5.0, body.getDouble("accuracy"), 1e-9);
        assertEquals("[7,9]", body.getJSONArray("order_ids").toString());
        assertEquals("2.1", body.getString("version"));
        // The executor clears submitInProgress only through a handler post, so the test must wait
        // for it before the next fix.
        awaitAttemptEnd(service);

        Location first = service.lastLocation;
        // Advances the clock 5 s before the second fix, and the listener must move the first fix
        // into previousLocation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(locations).simulateLocation(fixAgo(41.312, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, service.previousLocation);
    }

    /**
     * A refused connection must still end the attempt, and the poll must start a new one 7 s after
     * the first.
     */
    @Test
    public void anUnreachableBackendEndsTheAttemptAndTheNextCheckTriesAgain() throws Exception {
        int closedPort;
        // Binds a free port and closes it right away, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CourierLocationService service = start(courierIntent("http://127.0.0.1:" + closedPort));
        shadowOf(locations).simulateLocation(fixAgo(41.311, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The attempt starts as soon as the fix arrives, and lastSubmitTime records that start.
        long firstStart = service.lastSubmitTime;

        awaitAttemptEnd(service);
        // The failed attempt's end must set lastCheckTime to the current clock.
        assertEquals(SystemClock.elapsedRealtime(), service.lastCheckTime);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The Robolectric clock only moves when idled, so the first attempt started and ended at
        // the same time; the poll 7 s later must start exactly 7000 ms after it.
        assertEquals(firstStart + 7_000, service.lastSubmitTime);
    }

    /**
     * Pins the throttle limits by setting the service's times directly and calling
     * maybeSubmitLocation.
     */
    @Test
    public void submitsAreThrottled() {
        CourierLocationService service = start(courierIntent("http://127.0.0.1:1"));
        // A full poll period passes with no fix, and no attempt may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse("nothing without a fix", service.submitInProgress);

        service.lastLocation = fixAgo(41.311, 0);
        // The clock is now 7 s past start, so the next poll falls 7 s later: nothing at 6999 ms,
        // an attempt at 7000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_999));
        assertFalse(service.submitInProgress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue("the poll tries every 7 s", service.submitInProgress);

        // While an attempt is in progress another call must not even touch lastSubmitTime.
        service.lastSubmitTime = 0;
        CourierLocationService.maybeSubmitLocation(service);
        assertEquals("one upload at a time", 0, service.lastSubmitTime);

        // With no earlier attempt end, uploads need 6500 ms since the last start; with no earlier
        // start, they need 7000 ms since the last attempt ended.
        assertFalse(submits(service, 6_499, 0));
        assertTrue(submits(service, 6_500, 0));
        assertFalse(submits(service, 0, 6_999));
        assertTrue(submits(service, 0, 7_000));

        // A previous fix only 0.0001 degrees of latitude (about 11 m) away counts as parked, and
        // the wait after an attempt grows to 28000 ms.
        service.previousLocation = fixAgo(41.3111, 0);
        assertFalse("parked", submits(service, 0, 27_999));
        assertTrue(submits(service, 0, 28_000));
    }

    /** Arranges the times of the last upload's start and the last attempt's end (0 for none) and checks once. */
    private static boolean submits(CourierLocationService service, long sinceSubmit, long sinceCheck) {
        // A distance of 0 stores 0 for that time, which stands for no earlier event; any other
        // value stores that many milliseconds before now.
        long now = SystemClock.elapsedRealtime();
        service.submitInProgress = false;
        service.lastSubmitTime = sinceSubmit == 0 ? 0 : now - sinceSubmit;
        service.lastCheckTime = sinceCheck == 0 ? 0 : now - sinceCheck;
        CourierLocationService.maybeSubmitLocation(service);
        return service.submitInProgress;
    }

    /**
     * create() alone does not deliver the start intent, so onStartCommand is called by hand.
     */
    private CourierLocationService start(Intent intent) {
        CourierLocationService service = Robolectric.buildService(CourierLocationService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Token, URL, version, title, text and order ids under the extra keys that
     * CourierSettings.save reuses; order ids go in as int[].
     */
    private Intent courierIntent(String baseUrl) {
        return new Intent(app, CourierLocationService.class)
            .putExtra("token", "tok").putExtra("base_url", baseUrl).putExtra("version", "2.1")
            .putExtra("title", "Kuryer").putExtra("text", "Yo'lda").putExtra("order_ids", new int[]{7, 9});
    }

    /**
     * Makes a GPS fix with fixed longitude 69.279 and accuracy 5.
     */
    private static Location fixAgo(double latitude, long ageMillis) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(69.279);
        fix.setAccuracy(5f);
        // The age is carried only by wall-clock time, since the elapsed-realtime stamp below is
        // always now; the two-minute seeding check can therefore differ only here.
        fix.setTime(System.currentTimeMillis() - ageMillis);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Polls up to 500 times 20 ms, about 10 s, idling the main looper each time so the executor's
     * post that clears submitInProgress can run.
     */
    private static void awaitAttemptEnd(CourierLocationService service) throws InterruptedException {
        for (int i = 0; i < 500 && service.submitInProgress; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.submitInProgress);
    }
}
