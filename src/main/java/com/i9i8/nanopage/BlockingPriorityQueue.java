/*
 * PriorityQueue ordered by the given comparator; offer is synchronized, and take polls under the
 * object's lock, waiting 500 ms between tries until an element is available.
 */
package com.i9i8.nanopage;

import java.util.Comparator;
import java.util.PriorityQueue;

public class BlockingPriorityQueue<E> extends PriorityQueue<E> {
    
    private static final long serialVersionUID = 123942033L;

    public BlockingPriorityQueue(int initialCapacity, Comparator<E> comparator) {
	super(initialCapacity, comparator);
    }

    @Override
    public synchronized boolean offer(E e) {
	return super.offer(e);
    }
    
    public synchronized E take() throws InterruptedException {
	E job;
	while (true)
	{
	  job = poll();
	  
	  if (job != null)
	    return job;
	  else
	    wait(500);
	}  
    }
}
