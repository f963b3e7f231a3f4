package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Class for encoding to Base64 inside MIDP.
 * 
 * This is pretty un-optimized - it can obviously be done much faster.
 */
public final class Base64Encoder {
    private Base64Encoder() { }
    
    /**
     * The output bytes are ASCII, so the fallback at the catch produces the same text.
     */
    private static String encoding = "UTF-8";
    
    private static byte[] alphabet = null;
    
    /* Values for the Base 64 alphabet. */
    private static void buildAlphabet() {
        // 26 + 26 + 10 + 2 = 64 entries: index 0 is 'A' and 63 is '/'.
        alphabet = new byte[64];
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[index++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[index++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[index++] = (byte) c;
        }
        alphabet[index++] = '+';
        alphabet[index] = '/';
    }
    
    /**
     * Packs up to 3 bytes into 24 bits and writes 4 characters, padding missing bytes with '='.
     * For example, 0x4D 0x61 gives 0x4D6100, which becomes "TWE=". out needs 4 free bytes at
     * outOffset.
     */
    private static byte[] encodeChunk(byte[] data, int offset, int numBytes,
            byte[] out, int outOffset) {
        if (alphabet == null) {
            buildAlphabet();
        }
        
        /* Most significant byte becomes most significant. */
        int i = 0;
        if (numBytes >= 1) {
            // The & 0xff mask stops negative bytes from sign-extending into the higher bits.
            i = ((int)data[offset] & 0xff) << 16;
        }
        if (numBytes >= 2) {
            i |= ((int)data[offset+1] & 0xff) << 8;
        }
        if (numBytes == 3) {
            i |= ((int)data[offset+2] & 0xff);
        }
        
        /* Output the corresponding characters */
        out[outOffset] = alphabet[(i >>> 18) & 0x3f];
        out[outOffset+1] = alphabet[(i >>> 12) & 0x3f];
        if (numBytes == 3) {
            out[outOffset+2] = alphabet[(i >>> 6) & 0x3f];
            out[outOffset+3] = alphabet[(i) & 0x3f];
        }
        else if (numBytes == 2) {
            out[outOffset+2] = alphabet[(i >>> 6) & 0x3f];
            out[outOffset+3] = (byte)'=';
        }
        else if (numBytes == 1) {
            out[outOffset+2] = (byte)'=';
            out[outOffset+3] = (byte)'=';
        }
        return out;
    }
    
    /**
     * Encodes the specified data into a String, using the Base64 encoding.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            // A null input returns null; an empty array returns "".
            return null;
        }
        
        /* Split the data into chunks of three. */
        int dataLength = data.length;
        // For example, 10 bytes give 13 + 0 + 4 = 17 bytes of room, of which 16 are written.
        // Multiples of 3 need no padding room.
        int numOutputBytes = (dataLength*4)/3;
        /* Add the size of the line separators. */
        int sizeWithSeparators = numOutputBytes + (numOutputBytes/76);
        /* Room for a padded final chunk if needed. */
        if (dataLength % 3 > 0) {
        	sizeWithSeparators += 4;
        }
        
        byte[] encoded = new byte[sizeWithSeparators];
        
        int pos = 0;
        int outPos = 0;
        int linePos = 0;
        // Loops while at least 3 bytes remain, leaving 1 or 2 bytes for the padded chunk.
        while (pos < dataLength-2) {
            encodeChunk(data, pos, 3, encoded, outPos);
            linePos += 4;
            // A newline goes in after every 19 chunks (76 characters). The extra outPos++ moves
            // later chunks past it.
            if (linePos == 76) {
                // Add a line break.  Compensate for the position shifting when
                // character positions are shifted.
                encoded[outPos+4] = (byte)'\n';
                linePos = 0;
                outPos++;
            }
            pos += 3;
            outPos += 4;
        }
        if (pos < dataLength) {
            encodeChunk(data, pos, dataLength-pos, encoded, outPos);
            outPos += 4;
        }
        
        // Trim any unnecessary bytes added.
        try {
            // outPos counts only the bytes written, so any unused buffer room is dropped.
            return new String(encoded, 0, outPos, encoding);
        }
        catch (UnsupportedEncodingException uee) {
            return new String(encoded, 0, outPos);
        }
    }
    
}
