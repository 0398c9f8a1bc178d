/*
 * Groups Notification.Builder calls that exist only from API 26: a builder bound to the drive
 * session's channel, and setters given neutral values such as no badge icon, null texts, no
 * timeout and alerts for every group member.
 */
package notifycompat;

import android.app.Notification;
import android.content.Context;

import de.elvetor.drivers_mate.DriveSessionService;

/**
 * Notification builder calls that exist from API 26, each set to its neutral value.
 */
public final class BuilderApi26 {
    private BuilderApi26() {}

    public static Notification.Builder newBuilder(Context context) {
        // From API 26 a notification must name a channel, so the builder is created with
        // CHANNEL_ID.
        return new Notification.Builder(context, DriveSessionService.CHANNEL_ID);
    }

    public static void applyBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void applySettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void applyShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    /** 0 is no timeout. */
    public static void applyTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0);
    }

    public static void applyGroupAlertBehavior(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
