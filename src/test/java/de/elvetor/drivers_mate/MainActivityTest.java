/*
 * Checks MainActivity under Robolectric: the window flags that keep the screen on over the lock
 * screen, the contacts shortcut, app icons as 96 px PNG bytes, and the sorted list of launchable
 * apps. Robolectric's package manager knows no handlers or apps until a test registers them, so
 * each case builds exactly the intents and ResolveInfo entries it needs through the helpers at the
 * end.
 */
package de.elvetor.drivers_mate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
    }

    @Test
    public void launchKeepsScreenOnAndShowsAboveLockScreen() {
        // FLAG_KEEP_SCREEN_ON holds the screen on only while this window is visible.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void openContactsStartsFirstCandidateThatIsHandled() {
        Intent starred = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/contact");
        // Both the contact list and the dialer have handlers, so the check shows the first
        // candidate wins rather than any handled one.
        packages.addResolveInfoForIntent(starred, handler("com.example.contacts", "Contacts"));
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), handler("com.example.dialer", "Dialer"));

        assertTrue(activity.openContacts());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android.cursor.dir/contact", started.getType());
        // NEW_TASK lets the other app's activity open in its own task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openContactsWithNoHandlerReturnsFalse() {
        // With nothing registered no candidate resolves: false is returned and no activity starts.
        assertFalse(activity.openContacts());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appIconIs96PxPng() {
        // A ColorDrawable has no intrinsic size, yet must still come out 96 by 96 and red at its
        // centre.
        packages.setApplicationIcon("com.example.maps", new ColorDrawable(Color.RED));
        Bitmap big = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.GREEN);
        packages.setApplicationIcon("com.example.music", new BitmapDrawable(activity.getResources(), big));

        byte[] drawn = activity.getAppIconBytes("com.example.maps");
        // The first four bytes are the start of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(drawn, 4));
        Bitmap icon = BitmapFactory.decodeByteArray(drawn, 0, drawn.length);
        assertEquals(96, icon.getWidth());
        assertEquals(96, icon.getHeight());
        assertEquals(Color.RED, icon.getPixel(48, 48));

        byte[] scaled = activity.getAppIconBytes("com.example.music");
        icon = BitmapFactory.decodeByteArray(scaled, 0, scaled.length);
        assertEquals(96, icon.getWidth());
        // The 200 px bitmap comes back 96 px wide and still green at its far corner.
        assertEquals(Color.GREEN, icon.getPixel(95, 95));
    }

    @Test
    public void appIconOfUnknownPackageIsNull() {
        // An unknown package gives null instead of an exception.
        assertNull(activity.getAppIconBytes("com.example.unknown"));
    }

    @Test
    public void launchableAppsSortedByLabelIgnoringCase() {
        addLauncher("com.example.z", "zeta");
        addLauncher("com.example.b", "Beta");
        addLauncher("com.example.a", "alpha");

        List<Map<String, String>> apps = activity.getLaunchableApps();
        // A plain case-sensitive order would put Beta first, since 'B' (66) sorts before 'a' (97).
        assertEquals(List.of("alpha", "Beta", "zeta"), labels(apps));
        assertEquals("com.example.b", apps.get(1).get("packageName"));
    }

    @Test
    public void launchableAppsLeaveOutThisAppAndSecondActivityOfAPackage() {
        // This app's own launcher entry and a second launcher activity of com.example.nav must be
        // dropped, leaving one entry per package.
        addLauncher(activity.getPackageName(), "Self");
        addLauncher("com.example.nav", "Navigation");
        addLauncher("com.example.nav", "Navigation Settings");

        assertEquals(List.of("Navigation"), labels(activity.getLaunchableApps()));
    }

    private static ResolveInfo handler(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        // nonLocalizedLabel lets loadLabel return the label without any resources.
        ri.nonLocalizedLabel = label;
        return ri;
    }

    private void addLauncher(String pkg, String label) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Each call appends another ResolveInfo to the matches for the launcher intent.
        packages.addResolveInfoForIntent(launcher, handler(pkg, label));
    }

    private static List<String> labels(List<Map<String, String>> apps) {
        List<String> out = new ArrayList<>();
        // Keeps the list's order, so comparisons check the sort too.
        for (Map<String, String> app : apps) out.add(app.get("label"));
        return out;
    }
}
