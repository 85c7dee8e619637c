/*
 * Registers the app's notification channels when the main activity is created and routes launch
 * intents through intentRouter. It also takes a handoff code extra into handoffCode. On API 26 and
 * later it creates a drawer channel, three status channels only where they are missing, a ringtone
 * channel with a bundled sound and vibration, and a plain channel. onNewIntent repeats the routing
 * and code capture for intents delivered to the running instance. onDestroy removes the overlay
 * window and receiver kept in the static OverlayState fields, except when the activity is only
 * being recreated for a configuration change.
 */
package uz.madaniyat.tezkor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.List;

import unnamed.AlertChannels;
import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.ChannelFactory;
import unnamed.IntentRouter;
import unnamed.NotificationChannels;
import unnamed.OverlayReceiver;
import unnamed.OverlayState;
import unnamed.Trio;

public final class MainActivity extends BaseActivity {

    public static final int NONE = 0;

    public final IntentRouter intentRouter = new IntentRouter(14, this);

    // Handoff code delivered through the launch intent.
    public String handoffCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            NotificationChannel drawerChannel = ChannelFactory.createDrawerChannel();
            ChannelFactory.configureDrawerChannel(drawerChannel);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(drawerChannel);
        }

        // Create the remaining channels only when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Each entry holds channel ID, user-visible name and importance: two high-importance
            // channels and one default.
            List<Trio> channels = ArrayUtils.asList(new Trio[]{
                new Trio("orders_status", "Buyurtmalar", NotificationManager.IMPORTANCE_HIGH),
                new Trio("delivery_status", "Yetkazish", NotificationManager.IMPORTANCE_HIGH),
                new Trio("app_messages", "Xabarlar", NotificationManager.IMPORTANCE_DEFAULT)
            });
            for (Trio ch : channels) {
                String id = ch.first;
                String name = ch.second;
                int importance = ch.third.intValue();
                // Only missing IDs are created, so settings the user changed on an existing
                // channel are left untouched.
                if (notificationManager.getNotificationChannel(id) == null) {
                    NotificationChannels.prepare();
                    NotificationChannel channel = ChannelFactory.createChannel(importance, id, name);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        Context host = intentRouter.host;

        // Ringtone channel with its own sound and vibration pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builds an android.resource URI from the package name and the raw resource ID of the
            // bundled sound.
            Uri soundUri = Uri.parse("android.resource://" + host.getPackageName() + "/" + R.raw.tezkor_trilling);

            NotificationChannels.prepare();
            NotificationChannel trillingChan = AlertChannels.createRingtoneChannel();
            AlertChannels.prepareRingtoneChannel(trillingChan);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            // A channel's sound and vibration are fixed once the system has created it, so both
            // are set before createNotificationChannel.
            trillingChan.setSound(soundUri, audioAttributes);
            AlertChannels.enableVibration(trillingChan);
            // Starts immediately, then vibrates three times for 700 ms with 250 ms pauses, 2 600
            // ms in all.
            trillingChan.setVibrationPattern(new long[]{0, 700, 250, 700, 250, 700});
            AlertChannels.finishChannel(trillingChan);

            NotificationManager notificationManager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(trillingChan);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            NotificationChannel importantChan = AlertChannels.createPlainChannel();
            NotificationChannels.configurePlainChannel(importantChan);
            AlertChannels.finishChannel(importantChan);

            NotificationManager notificationManager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(importantChan);
        }

        // Routing runs before the handoff code is read, with the extra still in the intent.
        intentRouter.handleIntent(getIntent());

        Intent launch = getIntent();
        if (launch != null) {
            String code = launch.getStringExtra("uz.madaniyat.tezkor.HANDOFF_CODE");
            if (code != null) {
                // Removing the extra means a later read of the same intent doesn't pick up the
                // code again.
                launch.removeExtra("uz.madaniyat.tezkor.HANDOFF_CODE");
                this.handoffCode = code;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // True when the activity is destroyed only to be recreated, in which case the overlay is
        // kept.
        boolean stayingAlive = isChangingConfigurations();

        // On a real destroy, remove the overlay window and its receiver.
        if (!stayingAlive) {
            Context ctx = intentRouter.host.getApplicationContext();
            LinearLayout overlay = OverlayState.view;
            if (overlay != null) {
                // Removal goes through the context stored with the overlay, falling back to the
                // application context.
                Context removal = OverlayState.windowContext != null ? OverlayState.windowContext : ctx;
                // The static fields are cleared before removal, so they end up null even if
                // removeView throws.
                OverlayState.windowContext = null;
                OverlayState.view = null;
                OverlayState.titleView = null;
                OverlayState.textView = null;
                OverlayState.actionView = null;
                try {
                    WindowManager wm = (WindowManager) removal.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(overlay);
                } catch (Exception ignored) { }
                // The receiver is unregistered only when an overlay view existed; a failure there
                // is ignored and the field is still cleared.
                OverlayReceiver receiver = OverlayState.receiver;
                if (receiver != null) {
                    try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) { }
                }
                OverlayState.receiver = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Throws NullPointerException on a null intent before any state changes.
        intent.getClass();
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent instead of the original launch intent.
        setIntent(intent);
        intentRouter.handleIntent(intent);

        String code = intent.getStringExtra("uz.madaniyat.tezkor.HANDOFF_CODE");
        // An intent without the code leaves the earlier handoffCode in place.
        if (code == null) return;
        intent.removeExtra("uz.madaniyat.tezkor.HANDOFF_CODE");
        this.handoffCode = code;

    }
}
