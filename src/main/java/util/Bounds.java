/*
 * Clamps a value into 0..max: limit(5000, 1080) gives 1080, limit(-3, 1080) gives 0.
 */
package util;

public final class Bounds {
    private Bounds() {}

    /** The value held within 0..max. */
    public static int limit(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
