/*
 * Turns off system-suggested contextual actions and sets no bubble metadata on a notification
 * builder, through calls that exist only from API 29.
 */
package notifycompat;

import android.app.Notification;

/**
 * Notification builder calls that exist from API 29.
 */
public final class BuilderApi29 {
    private BuilderApi29() {}

    public static void applyContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(false);
    }

    public static void applyBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
