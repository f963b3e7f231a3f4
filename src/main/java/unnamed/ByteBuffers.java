package unnamed;

/**
 * Holds a 17-byte header buffer and a 256-byte table.
 */
public final class ByteBuffers {
   /**
    * Both arrays have fixed sizes, allocated per instance.
    */
   byte[] header = new byte[17];
   byte[] lookupTable = new byte[256];	 
}
