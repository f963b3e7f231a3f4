/*
 * Checked exception with a public integer error code that defaults to -1; the constructor that
 * takes only the code also builds the message from it.
 */
package unnamed;

public final class CodedException extends Exception {
	public int errorCode = -1;
	
	public CodedException(){
	}
	public CodedException(int errorCode){
		super("Error code: " + errorCode);
		this.errorCode = errorCode;
	}
	public CodedException(String message, int errorCode ){
		super(message);
		this.errorCode = errorCode;
	}
}
