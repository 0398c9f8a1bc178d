/*
 * Sizes a hash map for size entries under its 0.75 load factor: 12 gives (int) 16.0 + 1 = 17.
 */
package maps;

public final class MapCapacity {
    private MapCapacity() {}

    /** The initial capacity a hash map needs to hold size entries without growing (load 0.75). */
    public static int forSize(int size) {
        return (int) (size / 0.75f) + 1;
    }
}
