/*
 * Runs the app's start once under Robolectric and prints, rather than asserts, what a user would
 * notice: the session notification's title and text, whether MainActivity keeps the screen on, and
 * whether the wake lock is held. The service intent the activity sent on resume is handed to
 * DriveSessionService the way the system would deliver it.
 */
package de.elvetor.drivers_mate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The app's start under Robolectric, which stands in for Android and the Flutter host: launches
 * MainActivity, hands the service intent it sent to DriveSessionService as Android would, and
 * prints what a person would see. A start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent sent = shadowOf(activity).getNextStartedService();
        ServiceController<DriveSessionService> service =
                Robolectric.buildService(DriveSessionService.class, sent).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        boolean keepOn = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("Screen kept on: " + keepOn);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // getLatestWakeLock is null when no lock was ever created, hence the null check before
        // isHeld.
        System.out.println("Wake lock held: " + (lock != null && lock.isHeld()));
        // Runs onDestroy so the service's teardown also happens within this start.
        service.destroy();
    }
}
