/*
 * Boxes one boolean so several objects can read and change it by reference.
 */
package ref;

/** One mutable boolean value. */
public final class BooleanHolder {
    public boolean value;
}
