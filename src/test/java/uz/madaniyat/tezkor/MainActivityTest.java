/*
 * Robolectric tests for MainActivity. They check that creating it registers the notification
 * channels without overwriting any that exist, and that every new intent reaches intentRouter
 * while the handoff extra is moved into handoffCode. Other tests fill the static OverlayState by
 * hand, register its receiver and then destroy the activity. A real destroy must remove the
 * overlay view and its receiver and null every overlay field. A configuration change must leave
 * them alone, and a failure during removal must not stop the fields being cleared.
 */
package uz.madaniyat.tezkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.OverlayReceiver;
import unnamed.OverlayState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Extra key whose value the activity moves into handoffCode and strips from the intent.
     */
    private static final String HANDOFF = "uz.madaniyat.tezkor.HANDOFF_CODE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After
    public void clearOverlay() {
        // OverlayState's fields are static, so without this reset one test's overlay would carry
        // into the next.
        OverlayState.view = null;
        OverlayState.windowContext = null;
        OverlayState.receiver = null;
    }

    @Test
    public void createCreatesTheChannels() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();

        NotificationChannel drawer = notifications.getNotificationChannel("drawer_notifications");
        assertEquals("Bildirishnomalar", drawer.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, drawer.getImportance());
        // The drawer channel must not show a launcher badge.
        assertFalse(drawer.canShowBadge());
        assertChannel("orders_status", "Buyurtmalar", NotificationManager.IMPORTANCE_HIGH);
        assertChannel("delivery_status", "Yetkazish", NotificationManager.IMPORTANCE_HIGH);
        assertChannel("app_messages", "Xabarlar", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationChannel ringtone = assertChannel("tezkor_trilling", "Qo'ng'iroq", NotificationManager.IMPORTANCE_HIGH);
        // The ringtone sound is the app's raw resource, addressed through its numeric resource id.
        assertEquals("android.resource://uz.madaniyat.tezkor/" + R.raw.tezkor_trilling, ringtone.getSound().toString());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, ringtone.getAudioAttributes().getUsage());
        assertTrue(ringtone.shouldVibrate());
        // No initial delay, then three 700 ms pulses with 250 ms pauses between them.
        assertTrue(Arrays.equals(new long[]{0, 700, 250, 700, 250, 700}, ringtone.getVibrationPattern()));
        // The ringtone channel must bypass Do Not Disturb and show fully on the lockscreen.
        assertTrue(ringtone.canBypassDnd());
        assertEquals(Notification.VISIBILITY_PUBLIC, ringtone.getLockscreenVisibility());

        assertTrue(assertChannel("important", "Muhim", NotificationManager.IMPORTANCE_HIGH).shouldVibrate());
    }

    @Test
    public void existingChannelKeepsWhatTheUserChanged() {
        // A channel that already exists is seeded with a different name and a lower importance.
        notifications.createNotificationChannel(new NotificationChannel("orders_status", "Mine", NotificationManager.IMPORTANCE_LOW));

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();

        // Name and importance stay as seeded, so the activity must leave existing channels as they
        // are.
        assertChannel("orders_status", "Mine", NotificationManager.IMPORTANCE_LOW);
    }

    @Test
    public void intentsReachTheRouterAndTheHandoffCodeIsKept() {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra(HANDOFF, "first")).create();
        MainActivity activity = controller.get();
        assertEquals("first", activity.intentRouter.latestIntent.getStringExtra(HANDOFF));
        assertEquals("first", activity.handoffCode);
        // After being stored, the handoff extra is removed from the activity's own intent.
        assertFalse(activity.getIntent().hasExtra(HANDOFF));

        Intent second = new Intent(Intent.ACTION_VIEW).putExtra(HANDOFF, "second");
        // newIntent runs onNewIntent, which must route and strip the extra just as onCreate does.
        controller.newIntent(second);
        assertEquals("second", activity.intentRouter.latestIntent.getStringExtra(HANDOFF));
        assertEquals("second", activity.handoffCode);
        assertFalse(second.hasExtra(HANDOFF));

        // An intent without the extra still reaches the router but leaves the stored handoff code
        // unchanged.
        controller.newIntent(new Intent(Intent.ACTION_SEND));
        assertEquals(Intent.ACTION_SEND, activity.intentRouter.latestIntent.getAction());
        assertEquals("second", activity.handoffCode);
    }

    @Test
    public void realDestroyRemovesTheOverlayAndItsReceiver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        WindowManager windows = app.getSystemService(WindowManager.class);
        showOverlay(windows, app);
        OverlayReceiver receiver = OverlayState.receiver;
        // Registered on the application, so the check after destroy shows the activity unregisters
        // it from there.
        app.registerReceiver(receiver, new IntentFilter("overlay"), Context.RECEIVER_NOT_EXPORTED);
        TextView title = OverlayState.titleView;

        // The broadcast must reach OverlayReceiver, which writes the extras into the static text
        // views.
        app.sendBroadcast(new Intent("overlay").putExtra("title", "Yangi buyurtma").putExtra("text", "Chilonzor"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yangi buyurtma", title.getText().toString());
        assertEquals("Chilonzor", OverlayState.textView.getText().toString());

        controller.destroy();

        // No view may remain in the window manager after a real destroy.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().isEmpty());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver));
        assertOverlayCleared();
    }

    @Test
    public void overlayStaysOnConfigurationChangeAndIsClearedWhenRemovalThrows() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Any system-service lookup through this context throws, so removing the overlay through
        // it fails.
        Context broken = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                throw new IllegalStateException("window gone");
            }
        };
        showOverlay(app.getSystemService(WindowManager.class), broken);
        LinearLayout view = OverlayState.view;

        // A recreate is a configuration change, and the same view and window context must survive
        // it.
        controller.recreate();
        assertSame(view, OverlayState.view);
        assertSame(broken, OverlayState.windowContext);

        // A real destroy must clear every overlay field even though removing the view threw.
        controller.destroy();
        assertOverlayCleared();
    }

    private NotificationChannel assertChannel(String id, String name, int importance) {
        NotificationChannel channel = notifications.getNotificationChannel(id);
        assertEquals(name, channel.getName());
        assertEquals(importance, channel.getImportance());
        return channel;
    }

    /**
     * Fills every OverlayState field and adds the view to the given window manager, so destroy
     * finds a live overlay. The stored window context may differ from the manager's own context.
     */
    private void showOverlay(WindowManager windows, Context windowContext) {
        OverlayState.view = new LinearLayout(app);
        OverlayState.titleView = new TextView(app);
        OverlayState.textView = new TextView(app);
        OverlayState.actionView = new TextView(app);
        OverlayState.windowContext = windowContext;
        OverlayState.receiver = new OverlayReceiver();
        windows.addView(OverlayState.view, new WindowManager.LayoutParams());
    }

    private static void assertOverlayCleared() {
        assertNull(OverlayState.view);
        assertNull(OverlayState.windowContext);
        assertNull(OverlayState.titleView);
        assertNull(OverlayState.textView);
        assertNull(OverlayState.actionView);
        assertNull(OverlayState.receiver);
    }
}
