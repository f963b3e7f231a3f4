/*
 * Package-private holder of two ints, a start and a length, both zero until set.
 */
package unnamed;

final class IntPair
{

	int start;

	int length;

	IntPair() {
	}
}
