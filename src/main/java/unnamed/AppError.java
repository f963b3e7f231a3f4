/*
 * Error subclass with only a no-argument constructor, so it carries no message.
 */
package unnamed;

public final class AppError extends Error {

	public AppError() {
		super();
	}

}
