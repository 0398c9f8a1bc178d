/*
 * Checks the drive session service under Robolectric: the foreground notification and screen wake
 * lock begun by MainActivity's resume, the sticky restart, and the floating button's show, hide,
 * drag, tap and stop paths. Every test begins with the HIDE intent the activity sends, then feeds
 * further intents into the same ServiceController, so state carried between commands is what gets
 * checked. Overlay views are read back from the shadow window manager, and positions from their
 * layout params and the service's preferences.
 */
package de.elvetor.drivers_mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DriveSessionServiceTest {
    /**
     * Actions written out literally, so the tests pin the exact strings the service answers to.
     */
    private static final String SHOW = "de.elvetor.drivers_mate.SHOW_OVERLAY";
    private static final String HIDE = "de.elvetor.drivers_mate.HIDE_OVERLAY";

    private ServiceController<DriveSessionService> controller;
    private DriveSessionService service;
    private NotificationManager notifications;

    /** Starts the service with the intent that MainActivity's resume sends. */
    @Before
    public void resumeMainActivity() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The resumed activity must already have asked for the service, and with HIDE, so each
        // test begins with a session running and no button.
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(HIDE, sent.getAction());
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1, as the system would deliver the activity's intent.
        controller = Robolectric.buildService(DriveSessionService.class, sent).create().startCommand(0, 1);
        service = controller.get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void resumeStartsSessionWithNotificationAndWakeLock() {
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel(DriveSessionService.CHANNEL_ID).getImportance());
        // 42 is the id the service posts its notification under.
        Notification n = shadowOf(notifications).getNotification(42);
        assertEquals(DriveSessionService.CHANNEL_ID, n.getChannelId());
        assertEquals("Drive session active", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The screen stays on while you drive", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_car, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent must reopen MainActivity by bringing it forward rather than stacking
        // a new one.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Only the low 16 bits hold the wake lock level; masking drops flag bits above them, such
        // as ACQUIRE_CAUSES_WAKEUP.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags") & 0xffff);
    }

    @Test
    public void stickyRestartPostsNotificationAgain() {
        // With the manager emptied, only the restart itself can bring the count back to one.
        notifications.cancelAll();
        // A null intent is what the system passes when it restarts a START_STICKY service after
        // killing it.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void showAddsButtonOnceBelowStatusBar() {
        ShadowSettings.setCanDrawOverlays(true);
        start(SHOW);
        // A repeated SHOW leaves the single existing button in place.
        start(SHOW);
        assertEquals(1, overlays().size());

        Resources res = service.getResources();
        float density = res.getDisplayMetrics().density;
        int statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        WindowManager.LayoutParams p = params();
        // 8 dp from the left and 10 dp below the status bar: at density 2 with a 48 px bar, x is
        // 16 and y is 48 + 20 = 68.
        assertEquals((int) (8 * density), p.x);
        assertEquals(statusBar + (int) (10 * density), p.y);
    }

    @Test
    public void showWithoutPermissionAddsNothing() {
        // Without the overlay permission SHOW must add no view and must not throw.
        ShadowSettings.setCanDrawOverlays(false);
        start(SHOW);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void showTakesStoredPositionAndKeepsItOnScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putInt(DriveSessionService.KEY_X, 40).putInt(DriveSessionService.KEY_Y, 60).apply();
        start(SHOW);
        assertEquals(40, params().x);
        assertEquals(60, params().y);

        start(HIDE);
        // A position far past the screen must be pulled back inside it.
        prefs().edit().putInt(DriveSessionService.KEY_X, 5000).putInt(DriveSessionService.KEY_Y, 5000).apply();
        start(SHOW);
        // The clamp needs the button's measured size, which the test reads only after running
        // pending main-looper work.
        shadowOf(Looper.getMainLooper()).idle();
        View v = overlays().get(0);
        DisplayMetrics m = service.getResources().getDisplayMetrics();
        assertTrue(v.getWidth() > 0);
        // Clamped to the far edges: on a 1080 px wide screen with a 150 px button, x is 930.
        assertEquals(m.widthPixels - v.getWidth(), params().x);
        assertEquals(m.heightPixels - v.getHeight(), params().y);
    }

    @Test
    public void dragMovesButtonAndStoresPositionForNextShow() {
        ShadowSettings.setCanDrawOverlays(true);
        start(SHOW);
        shadowOf(Looper.getMainLooper()).idle();
        View v = overlays().get(0);
        int x = params().x;
        int y = params().y;

        // Raw and view coordinates match for these events, so the move is 100 px right and 50 px
        // down, about 112 px, well past the touch slop.
        touch(v, MotionEvent.ACTION_DOWN, 20, 20);
        touch(v, MotionEvent.ACTION_MOVE, 120, 70);
        touch(v, MotionEvent.ACTION_UP, 120, 70);
        assertEquals(x + 100, params().x);
        assertEquals(y + 50, params().y);
        // The drag's end position is persisted on ACTION_UP; the -1 default makes a missing key
        // fail.
        assertEquals(x + 100, prefs().getInt(DriveSessionService.KEY_X, -1));
        assertEquals(y + 50, prefs().getInt(DriveSessionService.KEY_Y, -1));
        assertNull(shadowOf(service).getNextStartedActivity());

        start(HIDE);
        start(SHOW);
        // Hide then show builds a new view, so the restored position can only come from the
        // preferences.
        assertNotSame(v, overlays().get(0));
        assertEquals(x + 100, params().x);
    }

    @Test
    public void tapWithinTouchSlopBringsMainActivityWhoseResumeHidesButton() {
        ShadowSettings.setCanDrawOverlays(true);
        start(SHOW);
        View v = overlays().get(0);
        int x = params().x;
        int slop = ViewConfiguration.get(service).getScaledTouchSlop();

        touch(v, MotionEvent.ACTION_DOWN, 20, 20);
        // slop - 1 px keeps the squared distance under the slop's square, so this counts as a tap.
        touch(v, MotionEvent.ACTION_MOVE, 20 + slop - 1, 20);
        touch(v, MotionEvent.ACTION_UP, 20 + slop - 1, 20);
        assertEquals(x, params().x);
        // A tap writes nothing, and preferences start empty in each test.
        assertFalse(prefs().contains(DriveSessionService.KEY_X));

        Intent tap = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Resuming the activity from the tap intent sends HIDE, which is then delivered to the
        // same service as start id 3.
        Activity front = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        controller.withIntent(shadowOf(front).getNextStartedService()).startCommand(0, 3);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void hideRemovesButtonAndStopEndsSession() {
        ShadowSettings.setCanDrawOverlays(true);
        start(SHOW);
        start(HIDE);
        assertTrue(overlays().isEmpty());

        start(SHOW);
        // STOP must undo everything: the button, the notification and the service's own run.
        start("de.elvetor.drivers_mate.STOP");
        assertTrue(overlays().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The lock is taken before destroy and must no longer be held afterwards.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    private void start(String action) {
        controller.withIntent(new Intent(service, DriveSessionService.class).setAction(action)).startCommand(0, 2);
    }

    /** The views in the window manager over other apps (MainActivity's own window left out). */
    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> out = new ArrayList<>();
        for (View v : wm.getViews()) {
            int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
        }
        return out;
    }

    private WindowManager.LayoutParams params() {
        // Throws IndexOutOfBoundsException when no button is shown, so call it only after a
        // successful SHOW.
        return (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences(DriveSessionService.PREFS, Context.MODE_PRIVATE);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same and meta state is 0; recycle returns the event to the
        // pool after dispatch.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
