package unnamed;

import android.location.Location;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import uz.madaniyat.tezkor.CourierLocationService;

/** Uploads one fix to the courier backend, then lets the service check again. */
public final class LocationSubmitTask implements Runnable {

    private static final int TIMEOUT_MS = 15_000;

    private final List orderIds;
    private final CourierLocationService service;
    private final CourierSettings settings;
    private final Location location;

    /** The last int selects a variant of the merged class; only this one is used. */
    public LocationSubmitTask(List orderIds, CourierLocationService service, CourierSettings settings, Location location, int variant) {
        this.orderIds = orderIds;
        this.service = service;
        this.settings = settings;
        this.location = location;
    }

    @Override
    public void run() {
        try {
            submit();
        } catch (Exception ignored) {
            // A failed attempt changes nothing else: the next check tries again.
        } finally {
            service.handler.post(() -> {
                service.submitInProgress = false;
                service.lastCheckTime = SystemClock.elapsedRealtime();
            });
        }
    }

    /** A non-2xx answer is a failed attempt, which needs nothing beyond reading it. */
    private void submit() throws Exception {
        JSONObject body = new JSONObject()
            .put("lat", location.getLatitude())
            .put("lng", location.getLongitude())
            .put("accuracy", location.getAccuracy())
            .put("order_ids", new JSONArray(orderIds))
            .put("version", settings.version);
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.baseUrl + "/courier/location").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + settings.token);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
