/*
 * Declares a resettable codec, configured by flag and Callback, that processes byte arrays at
 * offsets.
 */
package unnamed;

public abstract interface BufferCodec
{
  public abstract int getState();

  public abstract void reset();

  public abstract void configure(boolean flag, Callback callback);

  public abstract int process(byte[] input, int inputOffset, byte[] output, int outputOffset);
}
