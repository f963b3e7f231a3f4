package unnamed;

/**
 * Scan failure type; it only passes any message to BaseException.
 */
public final class ScanException extends BaseException
{
  public ScanException()
  {
    super();
  }
  public ScanException(String message)
  {
    super(message);
  }
}
