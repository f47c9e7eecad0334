/*
 * FIFO job queue guarded by the object's lock; take waits in 500 ms steps, releasing the lock,
 * until a job appears, because put and putFront never notify.
 */
package com.i9i8.nanopage;

import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class BlockingDoubleQueue<T>
{
  private LinkedList<T> queue;

  public BlockingDoubleQueue()
  {
    queue = new LinkedList<T>();
  }

  public synchronized T take() throws InterruptedException
  {
    T job = null;
    while (true)
    {
      try
      {
        job = queue.removeFirst();
      }
      catch (NoSuchElementException e)
      {
        // just wait
      }
      if (job != null)
        return job;
      else
        wait(500);
    }
  }

  public synchronized void put(T job) throws InterruptedException
  {
    queue.add(job);
  }
  
  public synchronized void putFront(T job) throws InterruptedException
  {
    queue.add(0, job);
  }
  
  /**
   * Each job's earlier copy is removed first, then all the jobs go in front in collection order:
   * [a,b,c] with [c,d] becomes [c,d,a,b].
   */
  public synchronized void multiplePutFront(Collection<T> jobs) throws InterruptedException
  {
      for ( T j : jobs) {
	  queue.remove(j);
      }
      queue.addAll(0, jobs);
  }

  public synchronized void clear()
  {
    queue.clear();
  }
}
