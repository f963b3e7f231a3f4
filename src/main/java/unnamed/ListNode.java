package unnamed;

/**
 * A node of a singly linked list.
 */
final class ListNode {

	Object value;
	ListNode next;
	
	/**
	 * Creates a new {@link ListNode} holding the given value.
	 */
	public ListNode(ObjectQueue q, Object value) {
		// Only the value is kept. The queue argument is not stored, and next starts as null.
		this.value = value;
	}
	
}
