/*
 * Channel helpers. One builds the low-importance courier_location channel, named with the caller's
 * title. The other turns on vibration for a channel through AlertChannels.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {

    /** Nothing to prepare before a channel is made. */
    public static void prepare() {
    }

    public static NotificationChannel createLocationChannel(String title) {
        return ChannelFactory.createChannel(NotificationManager.IMPORTANCE_LOW, "courier_location", title);
    }

    public static void configurePlainChannel(NotificationChannel channel) {
        AlertChannels.enableVibration(channel);
    }
}
