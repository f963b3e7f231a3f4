/*
 * Mutable holder pairing a byte range with image width, height and its decoder state.
 */
package unnamed;

public final class ImageData {

    public byte[] data;
    public int offset, length;
    public int width, height;
    public ImageDecoderState owner;
}
