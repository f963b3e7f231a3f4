/*
 * Holds parallel int arrays for keys, values and next and previous indexes, plus a size.
 */
package unnamed;

final class IntTable {
    int[] keys;
    int[] values;
    int[] nextIndexes;
    int[] prevIndexes;
    int size;
}
