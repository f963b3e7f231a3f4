/*
 * Unchecked exception, so methods that throw it need not declare it; the message is optional.
 */
package unnamed;

public class AppException extends RuntimeException 
{
	
	public AppException() 
	{
		super();
	}
	
	public AppException(String message) 
	{
		super(message);
	}
}
