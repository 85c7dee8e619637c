/*
 * Gathers a notification's icon, colour, texts, tap intent and flags in fields, then build turns
 * them into a platform Notification on the channel given at construction. The scratch notification
 * object carries only the small icon and the flags. build copies the icon into
 * Notification.Builder and ORs the flags onto the result, which keeps flags set through setFlag
 * even though the builder is never given them. limitLength is a separate helper that caps text
 * length.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/** Collects a notification's parts in fields and builds it on one channel. */
public final class NotificationBuilder {

    private static final int MAX_LENGTH = 5120;

    public final Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    private final Context context;
    private final String channelId;
    private Bitmap largeIcon;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public NotificationBuilder setLargeIcon(Bitmap icon) {
        largeIcon = icon;
        return this;
    }

    /**
     * Sets or clears only the mask bits: flags 0x2 with setFlag(0x8, true) become 0xA, and a
     * following setFlag(0x2, false) leaves 0x8.
     */
    public NotificationBuilder setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
        return this;
    }

    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setLargeIcon(largeIcon)
            .setColor(color)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .build();
        // ORed rather than assigned, so flags the builder set on its own stay in place.
        built.flags |= notification.flags;
        return built;
    }

    public static CharSequence limitLength(CharSequence text) {
        // Null passes through unchanged, and a 6000-character text is cut to its first 5120
        // characters.
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }
}
