/*
 * Exception type derived from AppException that can be created with or without a message.
 */
package unnamed;

/**
 * Application-level exception.
 */
public final class AlertScreen2 extends AppException {
	public AlertScreen2() {
	}	
  public AlertScreen2(String s) {
    super(s);
  }
}
