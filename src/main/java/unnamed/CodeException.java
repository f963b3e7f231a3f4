/*
 * Checked exception carrying an integer code, -1 when none is given; the code-only constructor
 * also builds the message as Error code: followed by the number.
 */
package unnamed;

public final class CodeException extends Exception
{
  int code=-1;
  public CodeException()
  {
    super();
  }
  public CodeException(int code)
  {
    super("Error code: " + code);
    this.code=code;
  }
  public CodeException(String message,int code)
  {
    super(message);
    this.code=code;
  }
}
