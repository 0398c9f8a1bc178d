package io.flutter.embedding.engine.renderer;

import android.content.pm.PackageManager;

/**
 * Resolve flags for PackageManager queries on API 33 and later.
 */
public final class c_2 {
    private c_2() {}

    /** The same flags (none) that the pre-33 query passes as an int. */
    public static PackageManager.ResolveInfoFlags a() {
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
