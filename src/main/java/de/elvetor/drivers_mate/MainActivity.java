/*
 * Hosts the app's activity, which keeps the screen on and can show over the lock screen, and each
 * time it resumes asks DriveSessionService to hide its overlay. It also offers three helpers.
 * openContacts tries a list of intents in turn until one launches. getAppIconBytes renders a
 * package's icon as 96x96 PNG bytes. getLaunchableApps returns one map per launcher app, holding
 * its package name and label, with this app left out, each package listed once, and the list
 * sorted.
 */
package de.elvetor.drivers_mate;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.WindowManager;

import embedding.HostActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lists.ArrayViews;
import lists.ListCopies;

import maps.MapCapacity;

import support.AppEntryComparator;
import support.LockScreenCompat;
import support.ResolveInfoFlagsCompat;

import tuple.KeyValue;

public final class MainActivity extends HostActivity {
    public static final int COMPANION = 0;

    public final String channelName = "de.elvetor.drivers_mate/native";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The activity-level lock-screen calls are available from API 27.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenCompat.showWhenLocked(this);
            LockScreenCompat.turnScreenOn(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // startService also creates the service when it is not running, which makes it go
        // foreground and take its wake lock before the hide action is handled.
        Intent i = new Intent(this, DriveSessionService.class);
        i.setAction(DriveSessionService.ACTION_HIDE_OVERLAY);
        startService(i);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final boolean openContacts() {
        Uri starredUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "starred");

        // Tried in order, most specific first; ACTION_DIAL is the last resort when no contacts
        // list resolves.
        List<Intent> candidates = ArrayViews.asList(new Intent[]{
                new Intent("com.android.contacts.action.LIST_STARRED"),
                new Intent(Intent.ACTION_VIEW, starredUri),
                new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("content://com.android.contacts/contacts/starred")),
                new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/contact"),
                new Intent(Intent.ACTION_DIAL)
        });

        for (Intent base : candidates) {
            // Copies the candidate so the list entries are left unchanged; NEW_TASK is added to
            // each launch.
            Intent i = new Intent(base).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Skips intents that no installed activity handles, so startActivity is only called on
            // ones that resolve.
            if (i.resolveActivity(getPackageManager()) == null) continue;
            try {
                startActivity(i);
                return true;
            } catch (Exception ignored) {}
        }
        // Reached only when no candidate resolved or every launch threw.
        return false;
    }

    public final byte[] getAppIconBytes(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            // Throws NameNotFoundException for an unknown package, which the catch below turns
            // into null.
            Drawable icon = pm.getApplicationIcon(packageName);

            Bitmap bitmap;
            if (icon instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) icon;
                if (bd.getBitmap() != null) {
                    // Scaled to exactly 96x96 whatever the source aspect ratio.
                    bitmap = Bitmap.createScaledBitmap(bd.getBitmap(), 96, 96, true);
                } else {
                    bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, 96, 96);
                    icon.draw(canvas);
                }
            } else {
                // Other drawable types, such as adaptive icons, are drawn onto a 96x96 ARGB
                // canvas.
                bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, 96, 96);
                icon.draw(canvas);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            // Any failure yields null instead of an exception, so callers must handle null.
            return null;
        }
    }

    public final List<Map<String, String>> getLaunchableApps() {
        PackageManager pm = getPackageManager();

        Intent queryParams = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolved;
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 adds the ResolveInfoFlags overload; older releases take an int flag value.
            resolved = pm.queryIntentActivities(queryParams, ResolveInfoFlagsCompat.none());
        } else {
            resolved = pm.queryIntentActivities(queryParams, 0);
        }

        List<Map<String, String>> out = new ArrayList<>();

        for (ResolveInfo ri : resolved) {
            ActivityInfo ai = ri.activityInfo;
            Map<String, String> app = null;

            if (ai != null && ai.packageName != null) {
                String pkg = ai.packageName;
                // Leaves this app out of its own list.
                if (pkg.equals(getPackageName())) {
                    app = null;
                } else {
                    KeyValue[] entries = new KeyValue[2];
                    entries[0] = new KeyValue("packageName", pkg);
                    String label = ri.loadLabel(pm).toString();
                    entries[1] = new KeyValue("label", label);
                    // LinkedHashMap keeps the keys in insertion order: packageName, then label.
                    app = new LinkedHashMap<>(MapCapacity.forSize(2));
                    for (KeyValue entry : entries) {
                        app.put(entry.key, entry.value);
                    }
                }
            }
            if (app != null) out.add(app);
        }
        // A package with several launcher activities is kept once; the first entry seen, with its
        // label, wins.
        Set<String> seen = new HashSet<>();
        List<Map<String, String>> dedup = new ArrayList<>();

        for (Map<String, String> m : out) {
            String pn = m.get("packageName");
            if (seen.add(pn)) dedup.add(m);
        }
        AppEntryComparator comparator = new AppEntryComparator();
        List<Map<String, String>> sorted = new ArrayList<>(dedup);
        // With zero or one entries there is nothing to sort.
        if (sorted.size() <= 1) return ListCopies.toList(sorted);
        Object[] sortedArray = sorted.toArray(new Object[0]);
        if (sortedArray.length > 1) {
            // The order comes entirely from AppEntryComparator.
            Arrays.sort(sortedArray, (Comparator) comparator);
        }
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return (List) Arrays.asList(sortedArray);
    }
}
