/*
 * Boxes one float so several objects can read and change it by reference.
 */
package ref;

/** One mutable float value. */
public final class FloatHolder {
    public float value;
}
