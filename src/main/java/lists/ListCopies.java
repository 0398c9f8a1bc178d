/*
 * Copies a list into a new, growable ArrayList; the element objects are shared with the source.
 */
package lists;

import java.util.ArrayList;
import java.util.List;

public final class ListCopies {
    private ListCopies() {}

    /** A copy of the list. */
    public static <T> List<T> toList(List<T> list) {
        return new ArrayList<>(list);
    }
}
