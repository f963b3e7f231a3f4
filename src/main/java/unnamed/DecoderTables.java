/*
 * Holds fixed-size int and byte lookup arrays of 18, 17 and 256 entries; table starts as null.
 */
package unnamed;

final class DecoderTables 
{
    int[] codeStarts;
	int[] codeLimits;
	ByteBuffers table;
	int[] codeValues;
	byte[] codeBits;




	DecoderTables() {
	      this.codeStarts = new int[18];
	      this.codeLimits = new int[17];
	      this.table = null;
	      this.codeValues = new int[256];
	      this.codeBits = new byte[256];

	   }



}
