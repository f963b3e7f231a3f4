package unnamed;

/**
 * Holds a position and two state flags.
 */
final class Cursor
{
  /**
   * Plain mutable holder; callers read and write the fields directly.
   */
  public int x, y;
  public boolean selected, visible;
}
