/*
 * Wraps an array in a fixed-size list that reads and writes through to the array itself.
 */
package lists;

import java.util.Arrays;
import java.util.List;

public final class ArrayViews {
    private ArrayViews() {}

    /** A fixed-size list view over the array. */
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
