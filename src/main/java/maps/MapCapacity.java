package maps;

public final class MapCapacity {
    private MapCapacity() {}

    /** The initial capacity a hash map needs to hold size entries at load factor 0.75 without growing. */
    public static int forSize(int size) {
        return (int) (size / 0.75f) + 1;
    }
}
