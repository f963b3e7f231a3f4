/*
 * Package-private holder of a count, starting at zero, and an int array that starts with room for
 * four values.
 */
package unnamed;

final class IntArrayHolder
{

	int count = 0;

	int[] values = new int[4];

	IntArrayHolder() {
	}
}
