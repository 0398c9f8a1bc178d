/*
 * Makes an activity show above the lock screen and turn the screen on when it comes up, using
 * Activity methods that exist from API 27.
 */
package support;

import android.app.Activity;

/**
 * Lock screen behaviours of an activity, available from API 27.
 */
public final class LockScreenCompat {
    private LockScreenCompat() {}

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
