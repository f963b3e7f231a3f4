package unnamed;

/**
 * Scan failure type; it only passes any message to AppException.
 */
public final class ScanException extends AppException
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
