/*
 * Two identical wrappers around the Service.startForeground overload that takes a foreground
 * service type. That overload exists only from API 29, and the method names mark the levels they
 * are called for.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

public final class ForegroundServices {

    public static void startForegroundApi34(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startForegroundApi29(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
