/*
 * Runs queued background fetches through the app's WebClient on a single low-priority worker
 * thread and reports each result to the listener given with the job. Jobs enter through addJob
 * into a priority queue; start creates the worker, while pause and stop set a shared flag under
 * stopLock and interrupt it, and stop also discards jobs still waiting. The worker fetches only
 * once the web client is initialized, and exits after stopping the scheduler when the network mode
 * is known and is not Wi-Fi.
 */
package com.i9i8.nanopage;

import android.util.Log;

import com.i9i8.nanopage.exception.InvalidExecutionContextException;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class JobQueue {

    public static final String LOG_TAG = "JobQueue";

    private static final int CONCURRENT_THREAD_COUNT = 1;

    private static JobQueue sInstance = new JobQueue();

    private BlockingPriorityQueue<QueuedJob> jobs;
    private ArrayList<Thread> threads;

    /**
     * Zero-length array used only as the monitor guarding stopFlag between calling threads and the
     * worker.
     */
    private byte[] stopLock = new byte[0];
    private boolean stopFlag = true;

    /**
     * Extra fetch parameters passed with every background getData call.
     */
    private HashMap<String, String> mDataFetchParams = new HashMap<String, String>();

    private JobQueue() {
        // The comparator ranks a lower priority number ahead of a higher one, e.g. priority 1
        // before priority 5.
        jobs = new BlockingPriorityQueue<QueuedJob>(100, new Comparator<QueuedJob>() {
            @Override
            public int compare(QueuedJob o1, QueuedJob o2) {
                return o1.job.priority - o2.job.priority;
            }
        });
        
        // Avoid CDN for background job.
        mDataFetchParams.put("avoidCDN", "true");
        mDataFetchParams.put("avoidStats", "true");

        threads = new ArrayList<Thread>(CONCURRENT_THREAD_COUNT);
    }

    public static JobQueue getInstance() {
        return sInstance;
    }

    public void addJob(Job job, JobFinishListener listener) {
        if (job == null) {
        	Log.d("test", "job is null");
            return;
        }
        jobs.offer(new QueuedJob(job, listener));
        Log.d("test", "addJob " + job.url);
    }

    public void start() {
        synchronized (this.stopLock) {
            stopFlag = false;
        }
        // The flag is cleared before the workers start so their first check does not end them at
        // once; the thread list is rebuilt because a finished Thread cannot be started again.
        threads.clear();
        for (int i = 0; i < CONCURRENT_THREAD_COUNT; i++) {
            Thread t = new TakeAndRun();
            t.setPriority(Thread.MIN_PRIORITY);
            threads.add(t);
        }
        for (Thread t : threads) {
            t.start();
        }
    }

    public void stop() {
        synchronized (this.stopLock) {
            stopFlag = true;
        }
        for (Thread t : threads) {
            t.interrupt();
        }
        // Unlike pause, stop also drops queued jobs, so jobs added before stop are not run after a
        // later start.
        jobs.clear();
    }

    public void pause() {
        synchronized (this.stopLock) {
            stopFlag = true;
        }
        for (Thread t : threads) {
            t.interrupt();
        }
    }

    public int size() {
        return jobs.size();
    }

    public interface JobFinishListener {
        void onFinished(JobResult result);

        void onFailed(String url);
    }

    class TakeAndRun extends Thread {

        @Override
        public void run() {
            while (true) {
                QueuedJob job = null;
                synchronized (stopLock) {
                    if (stopFlag) {
                        break;
                    }
                }
                try {
                	// Until the web client exists, the worker polls every 500 ms without taking a
                	// job, so queued jobs wait.
                	if (!Utils.isWebClientInited) {
                		Thread.sleep(500L);
                		continue;
                	}
                	
                	//post-checking network status
                	String networkType = null;
                	if (WatchData.sNetworkMode != null)
                	    networkType = WatchData.sNetworkMode.toLowerCase();
                	if (networkType != null && !networkType.startsWith("wifi")) {
                		String msg = "Run JobQueue while networkType is " + networkType;
                		WatchDog.saveExceptionWatchData(new InvalidExecutionContextException(msg));
                		//stop it immediately
                		JobScheduler.getInstance().stopRun();
            	        
                		// Leaving the loop ends this worker; only a new start creates another.
                		break;
                	}
                	
                	if (!Utils.isWebClientInited) {
                		Thread.sleep(500L);
                		continue;
                	}
                	
                    // take blocks while the queue is empty; stop and pause interrupt this wait,
                    // which lands in the InterruptedException branch and ends the loop.
                    job = jobs.take();
                    WebClient webClient = AppRuntime.getWebClient();
                    SuperCacheEntry cacheEntry;

                    cacheEntry = webClient.getData(job.job.url, job.job.needHead, job.job.withChannel, job.job.cachePriority, job.job.cacheExptime, mDataFetchParams);
                    Log.d(LOG_TAG, "job url " + job.job.url);
                    if (job.listener != null) {
                        job.listener.onFinished(new JobResult(job.job.url, cacheEntry.data, cacheEntry.serverExpireTime, cacheEntry.serverVersion));
                    } else {
                    	Log.d("test", "ERROR: listener empty");
                    }
                    
                    // Waits 500 ms before the next job is taken, so jobs start at most about twice
                    // per second.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // job is still null if the failure came before take, so no listener is told; a
                    // failure in getData or in onFinished reports onFailed for that URL.
                    if (job != null && job.listener != null) {
                        job.listener.onFailed(job.job.url);
                    }
                    e.printStackTrace();
                    Utils.logException(e);
                }
            }
        }

    }

    class QueuedJob {
        Job job;

        JobFinishListener listener;

        QueuedJob(Job job, JobFinishListener listener) {
            this.job = job;
            this.listener = listener;
        }
    }

}
