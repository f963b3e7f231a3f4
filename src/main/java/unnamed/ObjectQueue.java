/*
 * Keeps objects in first-in, first-out order on a singly linked chain of nodes. enqueue links at
 * the tail, dequeue unlinks from the head, and remove unlinks the first node holding that same
 * object.
 */
package unnamed;

public final class ObjectQueue {
    
    private ListNode head;
    private ListNode tail;
    private int size;
    
    public ObjectQueue() {
        head = null;
        tail = null;
        size = 0;
    }
    
    public final boolean enqueue(final Object obj) {
        // Null is refused with false, so a null from dequeue can only mean the queue was empty.
        if (obj == null) {
            return false;
        }
        
        if (head == null) {
            head = new ListNode(this, obj);
            tail = head;
        } else {
            tail.next = new ListNode(this, obj);
            tail = tail.next;
        }
        size++;
        
        //Return successful
        return true;
    }
    
    public final Object dequeue() {
        Object messageContent = null;
        if (head == null) {
            return null;
        }
        messageContent = head.value;
        head = head.next;
        size--;
        return messageContent;
    }
    
    public final boolean remove(final Object obj) {
        
        if (head == null) {
            return false;
        }
        
        ListNode current = head;
        ListNode prev = null;
        
        //Unlink the first node holding obj; true if one was found.
        while (current != null) {
            
            // Matches by reference (==), not by equals.
            if (current.value == obj) {
                if (prev == null) {
                    head = current.next;
                } else {
                    prev.next = current.next;
                }
                // Removing the last node moves tail back to prev, which is null when the queue
                // empties, so the next enqueue links in the right place.
                if (current == tail) {
                    tail = prev;
                }
                
                size--;
                return true;
            }
            
            prev = current;
            current = prev.next;
        }
        
        return false;
    }
    
    public final boolean isEmpty() {
        // Emptiness is judged by head alone.
        if (head == null) {
            return true;
        } else {
            return false;
        }
    }
}
