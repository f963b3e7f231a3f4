package unnamed;

/** Holds a fixed-size int array. */
final class IntBuffer {

    /** Constructor for IntBuffer. */
    public IntBuffer() {
        super();
        // Always ten zeroed slots; callers may replace the public array.
        values = new int[10];
    }

    /** int array. */
    public int[] values;
}
