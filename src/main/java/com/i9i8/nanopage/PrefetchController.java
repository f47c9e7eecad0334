/*
 * Fetches queued LinkSnippet targets on low-priority worker threads (THREAD_COUNT is 1) taken from
 * a BlockingDoubleQueue, where front-inserted jobs run before appended ones. start clears stopFlag
 * and launches fresh workers; stop sets it, interrupts them and empties the queue. Workers check
 * stopFlag under stopLock before each job.
 */
package com.i9i8.nanopage;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.LinkSnippet;

import java.util.ArrayList;
import java.util.List;

public class PrefetchController {

	private final static int		THREAD_COUNT = 1;
	private static final String 	LOG_TAG = "PrefetchController";
	
	/**
	 * Empty array used only as the monitor guarding stopFlag.
	 */
	private byte[] stopLock = new byte[0]; 
	private boolean stopFlag = true;
	
	private ArrayList<Thread>				threads;
	private BlockingDoubleQueue<LinkSnippet>	jobs;
	
	public PrefetchController() {
		stopFlag = true;
		
		threads = new ArrayList<Thread>(THREAD_COUNT);
		jobs = new BlockingDoubleQueue<LinkSnippet>();
	}
	
	/**
	 * If interrupted while putting, the job is dropped.
	 */
	public void addJob(LinkSnippet job){
		try {
			jobs.put(job);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void addJobFront(LinkSnippet job){
		try {
			jobs.putFront(job);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void addJobsFront(List<LinkSnippet> joblist){
		Log.d(LOG_TAG, "add jobs count "+joblist.size());
		try {
			jobs.multiplePutFront(joblist);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void start(){
		synchronized (stopLock) {
			stopFlag = false;
		}
			
		// Earlier workers are not joined; they exit once interrupted by stop or after seeing stopFlag set.
		threads.clear();

		for(int i=0; i<THREAD_COUNT; i++) {
			Thread thread = new TakeAndRun();
			thread.setPriority(Thread.MIN_PRIORITY);
			threads.add(thread);
		}
		
		for(Thread t : threads)
			t.start();
	}
	
	/**
	 * Interrupting wakes a worker blocked in take or sleep, which then returns.
	 */
	public void stop(){
		synchronized (stopLock) {
			stopFlag = true;
		}
		
		for(Thread t : threads)
			t.interrupt();
		
		jobs.clear();
	}
	
	public void pause(){
		
	}
	
	class TakeAndRun extends Thread {
		public void run() {
			for(;;){
				synchronized (stopLock) {
					if (stopFlag == true)
						return;
				}	
				
				try {
					LinkSnippet job = jobs.take();
					Log.d(LOG_TAG, "fetch "+job.getTitle());
					// Called for its side effect; the result is discarded, then the worker waits
					// 500 ms.
					job.getTargetResource();
					sleep(500);
				} catch(InterruptedException e) {
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
					continue;
				}
				
			}
		}
	}
	
}
