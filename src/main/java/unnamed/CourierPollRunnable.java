package unnamed;

import uz.madaniyat.tezkor.CourierLocationService;

/** Tries an upload every POLL_INTERVAL_MS on the service's handler. */
public final class CourierPollRunnable implements Runnable {

    private final CourierLocationService service;

    /** The int selects a variant of the merged class; only this one is used. */
    public CourierPollRunnable(int variant, CourierLocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        CourierLocationService.maybeSubmitLocation(service);
        service.handler.postDelayed(this, CourierLocationService.POLL_INTERVAL_MS);
    }
}
