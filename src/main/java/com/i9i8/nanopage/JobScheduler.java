/*
 * Runs background prefetch work on its own looper thread. The work is driven by three message
 * types posted to a handler that is built inside run. startRun and stopRun may be called from any
 * thread; they only post messages and flip mIsRunning. A start resumes the job queue and refills
 * it through the pickers at most once per four hours. It also sets off a four-hour cycle that
 * saves the cache metadata, tops up the queue and backs up favorite sites, and a stop ends that
 * cycle and pauses the queue. lastRunTimestamp is used only on the looper thread and decides
 * whether a start or a cycle does the full work.
 */
package com.i9i8.nanopage;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;

import java.util.ArrayList;

public class JobScheduler extends Thread {
    private static final int MSG_RUN_DELAY = 0;
    private static final int MSG_RUN_STOP = 1;
    private static final int MSG_RUN_START = 2;
    private Handler mHandler;

    private SinaWeiboJobPicker mWeiboJobPicker = new SinaWeiboJobPicker();
    private NanopageJobPicker mNanopageJobPicker = new NanopageJobPicker();

    /**
     * Tracks what has been posted, not what has run. It turns true as soon as a start is queued,
     * even a delayed one, so repeated startRun calls post only one start.
     */
    private boolean mIsRunning = false; 

    private static JobScheduler sInstance = null;

    public void startRun() {
        if(mIsRunning == false && PreferencesStore.enableSuperPrefetch) {
            if(Utils.isWebClientInited){ 
                mHandler.sendEmptyMessage(MSG_RUN_START);
            } else {
                // When the web client is not ready yet, the start is posted 60 seconds (60*1000
                // ms) later, and the start handler does not check readiness again.
                mHandler.sendEmptyMessageDelayed(MSG_RUN_START, 60*1000);
            }
            mIsRunning = true;
        }
    }
    public void stopRun() {
        if(mIsRunning == true) {
            // Pending starts are removed here, before the stop is posted, so a start delayed by
            // startRun cannot fire after a stop, while a start posted after this one still runs.
            mHandler.removeMessages(MSG_RUN_START);
            mHandler.sendEmptyMessage(MSG_RUN_STOP);
            mIsRunning = false;
        }
    }
    
    /**
     * Because it starts at zero, the first start always passes the four-hour check and does the
     * full work.
     */
    private long lastRunTimestamp = 0;
    
    @Override
    public void run() {
        Looper.prepare();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_RUN_DELAY:
                    long currentTimestamp = System.currentTimeMillis();
                    // Four hours is 1000*3600*4 = 14,400,000 ms. The one-second slack lets a cycle
                    // posted exactly four hours ahead still pass when it arrives up to a second
                    // short on the wall clock. When the check fails, nothing is reposted.
                    if (currentTimestamp - lastRunTimestamp > 1000 * 3600*4 - 1000) {
                        lastRunTimestamp = currentTimestamp;
                        SuperCacheManager scm = (SuperCacheManager) Registry.get("SuperCacheManager");
                        if (scm != null){
                            scm.saveMetaDb();
                        }
                        
                        {
                            JobQueue jobQueue = JobQueue.getInstance();
                            if (jobQueue.size() < 50) {
                                // In the periodic cycle only the nanopage picker refills the
                                // queue, and only while fewer than 50 jobs wait.
                                mNanopageJobPicker.run(50);
                            }
                        }
                        
                        {
                            ArrayList<Site> favSites = FavoriteManager.getInstance().favSitesInfo;
                            
                            if(favSites != null){
                                for(Site site : favSites){
                                    site.backupCachedItems();
                                }
                            }
                        }

                        mHandler.sendEmptyMessageDelayed(MSG_RUN_DELAY, 1000 * 3600*4);
                    }
                    break;
                case MSG_RUN_STOP:
                    Log.d("test", "stop jobqueue");
                    // Removing the pending cycle message is what ends the four-hour chain.
                    mHandler.removeMessages(MSG_RUN_DELAY);
                    JobQueue.getInstance().pause();
                    break;
                case MSG_RUN_START:
                    currentTimestamp = System.currentTimeMillis();
                    // Start shares lastRunTimestamp with the periodic cycle. A start within 4
                    // hours of the last run resumes the queue and posts the next cycle for when
                    // the 4 hours are up, without running the pickers.
                    if (currentTimestamp - lastRunTimestamp > 1000 * 3600*4 - 1000) {
                        Log.d("test", "start jobqueue");
                        lastRunTimestamp = currentTimestamp;
                        
                        JobQueue jobQueue = JobQueue.getInstance();
                        jobQueue.start();
                        if (jobQueue.size() < 50) {
                            mNanopageJobPicker.run(50);
                            mWeiboJobPicker.run(20);
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_RUN_DELAY, 1000 * 3600*4);
                    } else {
                        JobQueue.getInstance().start();
                        // Example: a last full run at T and a start at T+1 h post the cycle 3 h
                        // ahead, where it then passes the four-hour check.
                        mHandler.sendEmptyMessageDelayed(MSG_RUN_DELAY, lastRunTimestamp + 1000 * 3600*4 - currentTimestamp);
                    }
                    break;
                }
            }
        };
        // getInstance waits for the handler before it hands out the instance
        synchronized (this) {
            notifyAll();
        }

        Looper.loop();
    }
    
    /**
     * The first call creates and starts the thread and waits until its handler exists. Later
     * calls return the same instance.
     */
    public static JobScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new JobScheduler();
            
            sInstance.start();
            synchronized (sInstance) {
                // Rechecking mHandler means a notifyAll sent before wait is reached cannot leave
                // the caller stuck, and an interrupt just repeats the wait.
                while (sInstance.mHandler == null) {
                    try {
                        sInstance.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return sInstance;
    }
}
