/*
 * Asks for the notification to be shown as a promoted ongoing one, a request that exists from API
 * 36.
 */
package notifylatest;

import android.app.Notification;

/**
 * Notification builder requests that exist from API 36.
 */
public final class BuilderApi36 {
    /** Notification.EXTRA_REQUEST_PROMOTED_ONGOING, which the SDK 35 jar does not hold. */
    private static final String EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing";

    private BuilderApi36() {}

    public static void applyPromotedOngoing(Notification.Builder builder) {
        // Set through the extras bundle by its key, so no SDK constant is needed at compile time.
        builder.getExtras().putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true);
    }
}
