/*
 * Builds and sets up the low-importance notification channel for the drive session, keyed by
 * DriveSessionService.CHANNEL_ID, with sound, lights, vibration and badge all turned off.
 */
package channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import de.elvetor.drivers_mate.DriveSessionService;

/**
 * The drive session's notification channel (API 26).
 */
public final class ChannelCompat {
    private ChannelCompat() {}

    public static NotificationChannel create(CharSequence name) {
        return new NotificationChannel(DriveSessionService.CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_LOW);
    }

    /** The channel decides sound, lights, vibration and badge: all off. */
    public static void configure(NotificationChannel channel) {
        // These settings only take effect before the channel is registered with the notification
        // manager; after that the user controls them.
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
    }
}
