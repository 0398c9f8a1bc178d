/*
 * Runs a foreground service that holds a bright-screen wake lock for a driving session, posts an
 * ongoing notification that opens MainActivity, and on request shows or removes a floating view
 * drawn over other apps. onCreate creates the channel, goes foreground and takes the wake lock.
 * onStartCommand then acts on the intent action: stop, hide the overlay, show the overlay, or
 * otherwise re-post the foreground notification. The windowManager and overlayView fields are the
 * shared overlay state, and overlayView is non-null only while a view is attached. onDestroy
 * removes the overlay and releases the lock.
 */
package de.elvetor.drivers_mate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import channel.ChannelCompat;

import display.CutoutCompat;

import notifycompat.BuilderApi26;
import notifycompat.BuilderApi29;

import notifylatest.BuilderApi36;

import ref.BooleanHolder;
import ref.FloatHolder;
import ref.IntHolder;

import support.OverlayTouchListener;

import util.Bounds;

public final class DriveSessionService extends Service {
    public static final int COMPANION = 0;

    public static final String CHANNEL_ID = "drivers_mate_session";
    private static final int NOTIFICATION_ID = 42;
    /**
     * Upper bound for the notification title and text; longer strings are cut to their first 5120
     * characters in buildNotification.
     */
    private static final int MAX_TEXT_LENGTH = 5120;

    public static final String PREFS = "drivers_mate_overlay";
    /**
     * Saved overlay x and y live under these keys in PREFS; when a key is absent the show branch
     * uses its computed default.
     */
    public static final String KEY_X = "back_x";
    public static final String KEY_Y = "back_y";

    private static final String ACTION_STOP = "de.elvetor.drivers_mate.STOP";
    private static final String ACTION_SHOW_OVERLAY = "de.elvetor.drivers_mate.SHOW_OVERLAY";
    /**
     * Package-private so MainActivity can send it each time it resumes.
     */
    static final String ACTION_HIDE_OVERLAY = "de.elvetor.drivers_mate.HIDE_OVERLAY";

    public WindowManager windowManager;
    /**
     * Non-null only after addView succeeded; the show branch checks it so a second view is never
     * added.
     */
    public View overlayView;
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through started
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        // Going foreground here, before any command is handled, keeps the service foreground from
        // the moment it is created.
        startForeground(NOTIFICATION_ID, buildNotification());
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a START_STICKY restart can deliver, has a null action and falls
        // through to re-posting the notification.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            removeOverlay();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_STICKY;
        }
        if (ACTION_HIDE_OVERLAY.equals(action)) {
            removeOverlay();
            return START_STICKY;
        }
        if (ACTION_SHOW_OVERLAY.equals(action)) {
            // When a view is already shown or overlay permission is missing, a show request does
            // nothing and still returns START_STICKY.
            if (overlayView == null && Settings.canDrawOverlays(this)) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                final View v = LayoutInflater.from(this).inflate(R.layout.overlay_back_button, null);

                // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older releases
                // use TYPE_PHONE.
                final int type = Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;

                // Not focusable and not touch-modal, so keys go to the app underneath and touches
                // outside the view pass through; keep-screen-on holds the display on while it is
                // visible.
                final WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT
                );

                // Top-start gravity makes p.x and p.y offsets from the top-left corner, matching
                // how they are saved and clamped.
                p.gravity = Gravity.TOP | Gravity.START;

                final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                final int defaultXPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()
                );

                final int statusBar = getStatusBarHeight();
                // Example: a 24dp status bar at density 2 is 48px, plus 10dp (20px) gives a
                // default y of 68px; the default x is 8dp, or 16px.
                final int defaultYPx = statusBar + (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()
                );

                p.x = sp.getInt(KEY_X, defaultXPx);
                p.y = sp.getInt(KEY_Y, defaultYPx);

                if (Build.VERSION.SDK_INT >= 28) {
                    CutoutCompat.applyCutoutMode(p);
                }

                // The scaled touch slop is the distance a finger may move before Android treats it
                // as a drag; the listener receives it to tell taps from drags.
                final int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

                // Shared drag state for the touch listener.
                final IntHolder startX = new IntHolder();
                final IntHolder startY = new IntHolder();
                final FloatHolder touchX = new FloatHolder();
                final FloatHolder touchY = new FloatHolder();
                final BooleanHolder dragged = new BooleanHolder();

                // The listener shares p and v with this method, and the holders persist its drag
                // state across touch events for this view.
                v.setOnTouchListener(new OverlayTouchListener(startX, p, startY, touchX, touchY, dragged,
                        touchSlop, this, v));

                try {
                    windowManager.addView(v, p);
                    overlayView = v;

                    // Posting waits until the view has been laid out, so getWidth and getHeight
                    // are real when a saved position is clamped to the screen.
                    v.post(() -> updateOverlayPosition(v, p));

                } catch (Exception e) {
                    // If addView throws, overlayView stays null, so a later show request tries
                    // again.
                    overlayView = null;
                }
            }
            return START_STICKY;
        }

        // Any other action, including none, re-posts the foreground notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    /**
     * Clamps the overlay to the display. Example: a 1080px-wide screen and a 120px-wide view give
     * maxX 960; a view wider than the screen gives a negative value, which becomes 0.
     */
    public final void updateOverlayPosition(View v, WindowManager.LayoutParams p) {
        DisplayMetrics m = getResources().getDisplayMetrics();

        int maxX = m.widthPixels - v.getWidth();
        if (maxX < 0) maxX = 0;

        int maxY = m.heightPixels - v.getHeight();
        if (maxY < 0) maxY = 0;

        p.x = Bounds.limit(p.x, maxX);
        p.y = Bounds.limit(p.y, maxY);

        try {
            // windowManager is set only in the show branch; errors such as a view that was already
            // removed are swallowed.
            if (windowManager != null) {
                windowManager.updateViewLayout(v, p);
            }
        } catch (Exception ignored) {}
    }

    public final void removeOverlay() {
        if (overlayView == null) return;
        try {
            if (windowManager != null) windowManager.removeView(overlayView);
        } catch (Exception ignored) {}
        // Cleared even when removeView throws, so the state always reports no overlay afterwards
        // and a later show can add a new one.
        overlayView = null;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; the id is 0 when it does not exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        // Falls back to 28dp when the resource is missing or its size is zero.
        if (result <= 0) {
            int fallbackDp = 28;
            result = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, fallbackDp, getResources().getDisplayMetrics()
            );
        }
        return result;
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        // Avoids a second acquire when the lock is already held.
        if (wakeLock != null && wakeLock.isHeld()) return;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the display on at full brightness; ON_AFTER_RELEASE resets
        // the user-activity timer on release so the screen stays on a little longer.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE;

        wakeLock = pm.newWakeLock(flags, "ElveTor:session");
        // Not reference counted, so a single release frees the lock however often it was acquired.
        wakeLock.setReferenceCounted(false);
        // No timeout: the lock stays held until onDestroy calls releaseWakeLock.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // Nulled so a later acquireWakeLock creates a fresh lock.
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        releaseWakeLock();
        super.onDestroy();
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel ch = ChannelCompat.create(getString(R.string.session_channel_name));
        ch.setDescription(getString(R.string.session_channel_desc));
        ChannelCompat.configure(ch);

        // Calling this again with the same channel id is allowed and does not create a duplicate,
        // so repeated service creation is harmless.
        nm.createNotificationChannel(ch);
    }

    public final Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // FLAG_IMMUTABLE is required on newer Android releases; FLAG_UPDATE_CURRENT keeps one
        // PendingIntent for request code 0 and refreshes its intent.
        PendingIntent contentPi = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );

        // Title and text are capped in length.
        CharSequence title = getString(R.string.session_title);
        if (title != null && title.length() > MAX_TEXT_LENGTH) {
            title = title.subSequence(0, MAX_TEXT_LENGTH);
        }
        CharSequence text = getString(R.string.session_text);
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            text = text.subSequence(0, MAX_TEXT_LENGTH);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = BuilderApi26.newBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        // Ongoing so the user cannot swipe it away; onlyAlertOnce keeps re-posts from
        // onStartCommand from alerting again.
        builder.setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_car, 0)
                .setContent(null)
                .setTicker(null, null)
                .setVibrate(null)
                .setLights(0, 0, 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setDefaults(0)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(contentPi)
                .setDeleteIntent(null)
                .setFullScreenIntent(null, false)
                .setNumber(0)
                .setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setColor(0);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        builder.setExtras(null);
        builder.setRemoteInputHistory((CharSequence[]) null);

        if (Build.VERSION.SDK_INT >= 26) {
            BuilderApi26.applyBadgeIconType(builder);
            BuilderApi26.applySettingsText(builder);
            BuilderApi26.applyShortcutId(builder);
            BuilderApi26.applyTimeout(builder);
            BuilderApi26.applyGroupAlertBehavior(builder);
            // With a channel, sound, lights and vibration come from the channel.
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                // CHANNEL_ID is a non-empty constant, so on API 26 and later this branch always
                // runs.
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            BuilderApi29.applyContextualActions(builder);
            BuilderApi29.applyBubbleMetadata(builder);
        }
        if (Build.VERSION.SDK_INT >= 36) {
            BuilderApi36.applyPromotedOngoing(builder);
        }

        return builder.build();
    }
}
