package unnamed;

/**
 * A fixed-size buffer of shorts.
 */
public final class ShortBuffer
{
  short[] data;


  /**
   * Creates a new instance of ShortBuffer with room for 64 shorts.
   */
  public ShortBuffer()
  {
    // Fixed at 64 entries. Nothing here grows it, and callers index data directly.
    data = new short[64];
  }
}
