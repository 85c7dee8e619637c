/*
 * Static helpers for notification channels. createRingtoneChannel and createPlainChannel build
 * high-importance channels through ChannelFactory.createChannel. The other three methods each
 * switch on one setting of a channel that the caller passes in: Do Not Disturb bypass, vibration
 * or public lockscreen visibility.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class AlertChannels {

    public static NotificationChannel createRingtoneChannel() {
        return ChannelFactory.createChannel(NotificationManager.IMPORTANCE_HIGH, "tezkor_trilling", "Qo'ng'iroq");
    }

    public static void prepareRingtoneChannel(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void finishChannel(NotificationChannel channel) {
        // VISIBILITY_PUBLIC lets the whole notification show on a locked screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel createPlainChannel() {
        return ChannelFactory.createChannel(NotificationManager.IMPORTANCE_HIGH, "important", "Muhim");
    }
}
