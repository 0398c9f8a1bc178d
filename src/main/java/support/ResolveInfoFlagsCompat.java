/*
 * Gives the empty ResolveInfoFlags that PackageManager's queries take from API 33 in place of an
 * int flags argument.
 */
package support;

import android.content.pm.PackageManager;

/**
 * Resolve flags for PackageManager queries on API 33 and later.
 */
public final class ResolveInfoFlagsCompat {
    private ResolveInfoFlagsCompat() {}

    /** The same flags (none) that the pre-33 query passes as an int. */
    public static PackageManager.ResolveInfoFlags none() {
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
