package unnamed;

import uz.madaniyat.tezkor.CourierLocationService;

/** Tries an upload every 7 s on the service's handler. */
public final class CourierPollRunnable implements Runnable {

    private static final long INTERVAL_MS = 7_000;

    private final CourierLocationService service;

    /** The int selects a variant of the merged class; only this one is used. */
    public CourierPollRunnable(int variant, CourierLocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        CourierLocationService.maybeSubmitLocation(service);
        service.handler.postDelayed(this, INTERVAL_MS);
    }
}
