/*
 * Runs a foreground service that keeps uploading a courier's location while it is alive.
 * onStartCommand takes credentials and order IDs from the start intent, or restores saved settings
 * when started without them. It stops at once if the settings are invalid or the foreground start
 * fails. Otherwise it holds a partial wake lock, registers the shared listener on the enabled GPS
 * and network providers, seeds lastLocation with a recent fix and schedules the poll runnable on
 * the main-looper handler. The public fields are read and written through the instance by
 * maybeSubmitLocation, which throttles checks and uploads and then hands the newest reading to a
 * single-thread executor.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.CourierLocationListener;
import unnamed.CourierPollRunnable;
import unnamed.CourierSettings;
import unnamed.CourierSettingsStore;
import unnamed.EmptyCollections;
import unnamed.FailureResult;
import unnamed.ForegroundServices;
import unnamed.LargeIcons;
import unnamed.LocationSubmitTask;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.PermissionUtils;
import unnamed.SingletonLists;

public final class CourierLocationService extends Service {

    public static final int NONE = 0;

    /**
     * Notification ID passed to every startForeground variant below, so each restart replaces the
     * same ongoing notification.
     */
    private static final int NOTIFICATION_ID = 2002;

    // Check interval while moving or with no earlier reading; also the poll delay.
    public static final long POLL_INTERVAL_MS = 7_000;
    // Check interval while the last two readings lie closer than NEAR_METERS.
    private static final long PARKED_INTERVAL_MS = 28_000;
    // Floor on the gap between two uploads.
    private static final long MIN_UPLOAD_GAP_MS = 6_500;
    /**
     * Distance in meters under which two consecutive readings count as parked, switching to
     * PARKED_INTERVAL_MS.
     */
    private static final float NEAR_METERS = 25f;


    /**
     * Bound to the main looper, which is also the looper given to requestLocationUpdates, so the
     * poll runnable and listener callbacks run on one thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LocationManager locationManager;
    public PowerManager.WakeLock wakeLock;
    /**
     * Stays false when no provider was enabled, so a later start tries registering again.
     */
    public boolean locationUpdatesActive;

    /**
     * Placeholder with empty strings and no orders until onStartCommand sets real values.
     */
    public CourierSettings settings = new CourierSettings("", "", "", "", "", EmptyCollections.LIST);
    public Location lastLocation;
    // The reading before lastLocation; the check interval compares the two.
    public Location previousLocation;
    /**
     * Set just before an upload is queued; while true, maybeSubmitLocation returns without
     * queueing another.
     */
    public boolean submitInProgress;
    /**
     * SystemClock.elapsedRealtime of the last queued upload; zero means none yet.
     */
    public long lastSubmitTime;
    /**
     * Compared against the chosen check interval in maybeSubmitLocation; zero means no check yet,
     * so that gate is skipped.
     */
    public long lastCheckTime;

    /**
     * One worker thread, so queued uploads run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Started only with startService, so binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent carrying the token extra counts as a fresh start; a null intent or one
        // without it falls to the restore branch.
        if (intent != null && intent.hasExtra("token")) {
            String baseUrl = intent.getStringExtra("base_url") != null ? intent.getStringExtra("base_url") : "";
            // Drop trailing slashes from the base URL.
            int end = baseUrl.length();
            // Example: "api//" becomes "api"; an empty string stays empty.
            while (end > 0 && baseUrl.charAt(end - 1) == '/') {
                end--;
            }
            baseUrl = baseUrl.substring(0, end);

            int[] orderIdArray = intent.getIntArrayExtra("order_ids");
            List orderIds = EmptyCollections.LIST;
            // A missing or empty array keeps the empty list, one ID becomes a singleton list, and
            // more are boxed into an ArrayList in array order.
            if (orderIdArray != null && orderIdArray.length != 0) {
                if (orderIdArray.length == 1) {
                    orderIds = SingletonLists.of(orderIdArray[0]);
                } else {
                    List<Integer> list = new ArrayList<>(orderIdArray.length);
                    for (int id : orderIdArray) {
                        list.add(id);
                    }
                    orderIds = list;
                }
            }

            // Each missing string extra becomes an empty string, so the settings never hold null
            // strings.
            settings = new CourierSettings(
                intent.getStringExtra("token") != null ? intent.getStringExtra("token") : "",
                baseUrl,
                intent.getStringExtra("version") != null ? intent.getStringExtra("version") : "",
                intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "",
                intent.getStringExtra("text") != null ? intent.getStringExtra("text") : "",
                orderIds
            );
            // Saved before the validity check, so invalid values are written and then cleared
            // again below.
            settings.save(this);
        } else {
            // START_STICKY restart — restore last known credentials
            settings = CourierSettingsStore.load(this);
        }

        if (!settings.isValid()) {
            // Invalid settings wipe the whole courier_location preferences file before the service
            // stops and asks not to be restarted.
            getSharedPreferences("courier_location", MODE_PRIVATE).edit().clear().apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Without a location permission or a successful foreground start the service stops.
        boolean foregroundStarted = false;
        // Either fine or coarse permission is enough to go on.
        if (PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from API 26 on, so older systems skip straight to building
                // the notification.
                NotificationChannels.prepare();
                NotificationChannel channel = NotificationChannels.createLocationChannel(settings.title);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.createNotificationChannel(channel);
            }

            // Tapping the notification opens the main activity.
            Intent startIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android; FLAG_UPDATE_CURRENT
            // replaces the extras of a matching existing PendingIntent.
            int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, piFlags);

            NotificationBuilder builder = new NotificationBuilder(this, "courier_location");
            builder.notification.icon = R.drawable.ic_notification;
            builder.setLargeIcon(LargeIcons.INSTANCE.load(this));
            builder.color = getColor(R.color.ic_launcher_background);
            builder.contentTitle = NotificationBuilder.limitLength(settings.title);
            builder.contentText = NotificationBuilder.limitLength(settings.text);
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
            builder.contentIntent = pendingIntent;

            Notification notification = builder.build();

            // The location service type exists only from API 29 on.
            int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                : 0;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ForegroundServices.startForegroundApi34(this, NOTIFICATION_ID, notification, fgsType);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundServices.startForegroundApi29(this, NOTIFICATION_ID, notification, fgsType);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                foregroundStarted = true;
            } catch (Exception e) {
                // Foreground start isn't allowed in this state; stop quietly below.
            }
        }
        if (!foregroundStarted) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The null check keeps repeated starts from creating more locks; non-reference-counted
        // means one release in onDestroy frees it however often acquire ran.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tezkor:courier-location");
            lock.setReferenceCounted(false);
            lock.acquire();
            wakeLock = lock;
        }

        if (!locationUpdatesActive) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                boolean active = false;
                for (String provider : ArrayUtils.asList(new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})) {
                    if (locationManager.isProviderEnabled(provider)) {
                        // Updates arrive every 5000 ms at most, with no minimum distance, so a
                        // standing courier still produces readings.
                        locationManager.requestLocationUpdates(provider, 5000L, 0.0F, locationListener, Looper.getMainLooper());
                        active = true;
                    }
                }

                locationUpdatesActive = active;

                // Seed with the newest last-known fix that is under two minutes old.
                if (lastLocation == null) {
                    List<Location> fresh = ArrayUtils.asList(new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                        .stream()
                        .map(provider -> {
                            // A provider that throws is wrapped in FailureResult and filtered out,
                            // so one failing provider doesn't lose the other's fix.
                            try { return locationManager.getLastKnownLocation(provider); }
                            catch (Throwable err) { return new FailureResult(err); }
                        })
                        .filter(result -> !(result instanceof FailureResult))
                        .map(result -> (Location) result)
                        .filter(location -> location != null)
                        .filter(location -> System.currentTimeMillis() - location.getTime() < 120_000)
                        .collect(Collectors.toList());

                    // Picks the fix with the latest timestamp among the fresh ones, or null when
                    // none qualified.
                    lastLocation = fresh
                        .stream()
                        .max(Comparator.comparingLong(Location::getTime))
                        .orElse(null);
                }
            } catch (SecurityException e) {
                // Permission was revoked between the check above and requestLocationUpdates.
                stopSelf();
            }
        }

        // Removing first leaves exactly one pending poll after repeated starts.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending callback and message, including the poll runnable.
        handler.removeCallbacksAndMessages(null);
        if (locationUpdatesActive) {
            try {
                if (locationManager != null) {
                    // Wrapped so a failure here doesn't keep the wake lock or executor from being
                    // released below.
                    locationManager.removeUpdates(locationListener);
                }
            } catch (Throwable ignored) {}

            locationUpdatesActive = false;
        }

        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // Lets an upload already queued finish but accepts no new tasks.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Created at construction with this service; the same instance is registered on every provider
     * and removed in onDestroy.
     */
    public final CourierLocationListener locationListener = new CourierLocationListener(this);

    public final CourierPollRunnable pollRunnable = new CourierPollRunnable(0, this);

    /**
     * Returns early with no reading or while an upload is running. Example: readings 10 m apart
     * count as parked and give 28 000 ms, so a check 20 000 ms after lastCheckTime returns;
     * readings 40 m apart give 7 000 ms and pass. Any upload then also needs 6 500 ms since the
     * last one. Times come from elapsedRealtime, which keeps counting in deep sleep and ignores
     * wall-clock changes.
     */
    public static void maybeSubmitLocation(CourierLocationService service) {
        final Location location = service.lastLocation;
        if (location == null || service.submitInProgress) return;

        final long now = SystemClock.elapsedRealtime();
        final Location previous = service.previousLocation;
        // Check less often while the last two readings are close together.
        final boolean parked = previous != null && previous.distanceTo(location) < NEAR_METERS;
        final long interval = parked ? PARKED_INTERVAL_MS : POLL_INTERVAL_MS;
        if (service.lastCheckTime != 0 && now - service.lastCheckTime < interval) return;
        if (service.lastSubmitTime != 0 && now - service.lastSubmitTime < MIN_UPLOAD_GAP_MS) return;

        // Both are set on the calling thread before queueing, so a second call before the task
        // runs returns at the submitInProgress check.
        service.lastSubmitTime = now;
        service.submitInProgress = true;

        // The task gets this settings object; replacing service.settings afterwards doesn't change
        // what it receives.
        final CourierSettings settings = service.settings;
        final List orderIds = CollectionUtils.toList(settings.orderIds);
        service.executor.execute(new LocationSubmitTask(orderIds, service, settings, location, 1));
    }

}
