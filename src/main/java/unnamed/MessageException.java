/*
 * HttpMessage subclass that only passes its two strings to the HttpMessage constructor.
 */
package unnamed;

public final class MessageException extends HttpMessage
{
  public MessageException(String s,String s1)
  {
    super(s,s1);
  }
}
