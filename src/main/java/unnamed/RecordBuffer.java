/*
 * Groups parallel arrays for buffered records, each allocated with ten slots and a zero count;
 * capacity stays zero and dirty false until other code sets them.
 */
package unnamed;

final class RecordBuffer {
    RecordBuffer() {
        this.data     = new byte[10][][];
        this.keys     = new int[10];
        this.lengths  = new int[10];
        this.count    = 0;
        this.indexes  = new int[10];
        this.flags = new byte[10];
        this.types = new byte[10];
        this.dirty = false;
    }
    
    byte[][][] data;
    int[] keys, lengths; 
    int count,capacity;
    int[] indexes;
    byte[] flags;
    byte[] types;
    boolean dirty;
}
