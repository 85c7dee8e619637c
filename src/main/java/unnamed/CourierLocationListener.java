/*
 * Feeds location updates into CourierLocationService: each new fix moves the service's last fix
 * into previousLocation, stores the new one, and then lets the service decide whether to upload.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

import uz.madaniyat.tezkor.CourierLocationService;

/** Records each fix on the service and lets it try an upload. */
public final class CourierLocationListener implements LocationListener {

    private final CourierLocationService service;

    public CourierLocationListener(CourierLocationService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Shifted before the overwrite, so the service holds its two latest fixes when it checks.
        service.previousLocation = service.lastLocation;
        service.lastLocation = location;
        CourierLocationService.maybeSubmitLocation(service);
    }
}
