/*
 * Boxes one int so several objects can read and change it by reference.
 */
package ref;

/** One mutable int value. */
public final class IntHolder {
    public int value;
}
