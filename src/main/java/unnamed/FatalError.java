/*
 * Unchecked Error with no message or fields of its own, built only through its no-argument
 * constructor.
 */
package unnamed;

public final class FatalError extends Error
{

	public FatalError()
	{
		super();
	}
}
