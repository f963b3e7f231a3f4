/*
 * Contract for reducing a data object to an int, with an optional flag.
 */
package unnamed;

public interface ValueEvaluator
{
	public int evaluate(Object data, boolean optional);
};
