/*
 * Plain holder for a byte array, four int positions and the decoder state it belongs to.
 */
package unnamed;

final class ChunkBuffer {
	byte[] data;
	int offset, length, mark, limit;
	ImageDecoderState owner;
}
