/*
 * Builds notification channels. createChannel is the one constructor call, and the drawer and
 * online-status helpers pass it fixed ids and importance levels. configureDrawerChannel hides the
 * launcher badge on a channel the caller passes in.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ChannelFactory {

    public static NotificationChannel createDrawerChannel() {
        return createChannel(NotificationManager.IMPORTANCE_DEFAULT, "drawer_notifications", "Bildirishnomalar");
    }

    public static void configureDrawerChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel createChannel(int importance, String id, String name) {
        // Importance comes first here but last in the platform constructor.
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel createOnlineChannel(String title) {
        return createChannel(NotificationManager.IMPORTANCE_LOW, "online_status", title);
    }
}
