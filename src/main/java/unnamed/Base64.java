/*
 * Encodes byte arrays as standard Base64 text with '=' padding, inserting a newline after every 76
 * characters. encode feeds each full three-byte group, then any one- or two-byte tail, through
 * encodeBlock, and returns only the filled part of its buffer.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Provides Base64 encoding.
 */

public final class Base64 
{
	
	/**
	 * Built on the first encodeBlock call; maps a six-bit value 0–63 to its output byte.
	 */
	private static byte[] alphabet = null;

	private Base64() {}
	
	  private static byte[] encodeBlock(byte[] source, int offset, int length, byte[] dest, int destOffset)
	  {
	      if (alphabet == null) {
	          alphabet = new byte['@'];

	          int i = 0;
	          for (char c = 'A'; c <= 'Z'; c = (char)(c + '\001')) {
	              alphabet[(i++)] = (byte)c;
	          }
	          for (char c = 'a'; c <= 'z'; c = (char)(c + '\001')) {
	              alphabet[(i++)] = (byte)c;
	          }
	          for (char c = '0'; c <= '9'; c = (char)(c + '\001')) {
	              alphabet[(i++)] = (byte)c;
	          }
	          alphabet[(i++)] = 43;
	          alphabet[i] = 47;
	      }
	
	      int i = 0;
	
	      // Packs up to three bytes big-endian into 24 bits; e.g. the single byte 0x4D gives
	      // 0x4D0000, whose top sextets 19 and 16 yield "TQ", followed by "==".
	      if (length >= 1)
	          i |= (source[(offset + 0)] & 0xFF) << 16;
	      if (length >= 2)
	          i |= (source[(offset + 1)] & 0xFF) << 8;
	      if (length == 3)
	          i |= source[(offset + 2)] & 0xFF;
	      dest[(destOffset + 0)] = alphabet[(i >>> 18 & 0x3F)];
	      dest[(destOffset + 1)] = alphabet[(i >>> 12 & 0x3F)];
	
	      if (length == 3) {
	          dest[(destOffset + 2)] = alphabet[(i >>> 6 & 0x3F)];
	          dest[(destOffset + 3)] = alphabet[(i & 0x3F)];
	      } else if (length == 2) {
	          dest[(destOffset + 2)] = alphabet[(i >>> 6 & 0x3F)];
	          dest[(destOffset + 3)] = 61;
	      } else if (length == 1) {
	          dest[(destOffset + 2)] = 61;
	          dest[(destOffset + 3)] = 61;
	      }
	      return dest;
	  }
	
	  public static String encode(byte[] data)
	  {
	      if (data == null) {
	          return null;
	      }
	      int i = data.length;
	      int n = 4 * i / 3;
	      // Sized as four characters per three bytes, plus one per 76 for newlines, plus a padded
	      // block for a tail; e.g. 4 bytes give 5+0+4 = 9, of which 8 are used.
	      int k = n + n / 76;
	      if (i % 3 > 0) {
	          k += 4;
	      }
	      byte[] encoded = new byte[k];
	      int i1 = 0;
	      int i2 = 0;
	      int i3 = 0;
	      while (i1 < i - 2) {
	          encodeBlock(data, i1, 3, encoded, i2);
	          i3 += 4;
	          // line break after every 76 output characters
	          if (i3 == 76) {
	              encoded[(i2 + 4)] = 10;
	              // Steps past the newline, which lands after every 19 blocks (57 input bytes).
	              i2++;
	              i3 = 0;
	          }
	          i1 += 3;
	          i2 += 4;
	      }
	
	      if (i1 < i) {
	          encodeBlock(data, i1, i - i1, encoded, i2);
	          i2 += 4;
	      }
	      try {
	          return new String(encoded, 0, i2, charset);
	      } catch (UnsupportedEncodingException e) {}
	      // Falls back to the platform default charset; every output byte is ASCII.
	      return new String(encoded, 0, i2);
	  }

	private static String charset;
	static {
		charset = "UTF-8";
	}
	
}
