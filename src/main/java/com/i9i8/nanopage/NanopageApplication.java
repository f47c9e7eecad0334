/*
 * Sets up the app process: it creates the job singletons, registers four broadcast receivers and
 * starts a low-priority thread that uploads the collected statistics file from time to time. The
 * receivers handle four kinds of broadcast: storage being mounted (which re-points the download
 * folders), connectivity changes, battery changes, and share or comment results (which show
 * toasts). The upload thread runs its own Looper and drives itself by re-posting a single message,
 * so only one submit check is pending at a time. Its counters are kept in the nanopage_config
 * preferences, so they survive restarts.
 */
package com.i9i8.nanopage;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NanopageApplication extends Application {
	private static final String LOG_TAG					= "NanopageApplication";
	private NetworkListener mNetworkListener			= new NetworkListener();
	private BatteryListener mBatteryListener			= new BatteryListener();

    /**
     * Maps each of the four share and comment result actions to a short toast; any other action
     * has no effect.
     */
    private BroadcastReceiver mWeiboReceiver = new BroadcastReceiver() {    
        @Override    
        public void onReceive(Context context, Intent intent) {    
            String action = intent.getAction();
            if (action.equals("com.i9i8.nanopage.weibo.publish.success")) {
                Toast.makeText(NanopageApplication.this, getString(R.string.weibo_share_publish_done), Toast.LENGTH_SHORT).show();
            	
            } else if (action.equals("com.i9i8.nanopage.weibo.publish.fail")) {
                Toast.makeText(NanopageApplication.this, getString(R.string.weibo_share_publish_fail), Toast.LENGTH_SHORT).show();
                
            } else if (action.equals("com.i9i8.nanopage.weibo.comment.success")) {
            	Toast.makeText(NanopageApplication.this, getString(R.string.weibo_comment_done), Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.i9i8.nanopage.weibo.comment.fail")) {                
            	Toast.makeText(NanopageApplication.this, getString(R.string.weibo_comment_failed), Toast.LENGTH_SHORT).show();
            }
        }    
    };
    
    /**
     * On a media-mounted broadcast, asks Utils for fresh image and offline-file folders and writes
     * them into the shared web client's fetch profile; if the client has no profile yet, nothing
     * changes.
     */
    class SDCardReceiver extends BroadcastReceiver {
        public SDCardReceiver() {}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            	Log.d(LOG_TAG, "sdcard inserted update profile");
            	DataFetchProfile profile = AppRuntime.getWebClient().getDataFetchProfile();
            	if (profile != null) {
            		profile.setImageDownloadPath(Utils.makeImageDir());
            		profile.setOfflineFileDownloadPath(Utils.makeOfflineFileDir());
            		// Passing the updated profile back hands the new paths to the client.
            		AppRuntime.getWebClient().setDataFetchProfile(profile);
            	}
            }
        }
    }
    
    private SDCardReceiver mSDCardReceiver = new SDCardReceiver();
	
	/**
	 * Owns its own Looper and Handler; each WATCH_DATA_NEXT_SUBMIT message decides whether to
	 * upload data.db, records the outcome and schedules the next check.
	 */
	class SubmitWatchDataThread extends Thread {
		private static final int WATCH_DATA_NEXT_SUBMIT = 0;
		
		public Handler mHandler;
		
		@Override public void run() {
			// prepare must run before the Handler is built, so that the Handler attaches to this
			// thread's looper instead of failing for lack of one.
			Looper.prepare();
			
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what) {
					
					case WATCH_DATA_NEXT_SUBMIT: {
						long size = 0;
						int fail_count = 0;
						long last_time = -1;
						boolean small_size = false, long_time = false;
						try {
							// Until the web client is ready, retry in one minute; the break leaves
							// the switch, so the rescheduling at the end is skipped and only this
							// one message is queued.
							if (!Utils.isWebClientInited) {
								this.sendEmptyMessageDelayed(WATCH_DATA_NEXT_SUBMIT, 60000);
								break;
							}
							
	                		SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
	                		// size is the running total of bytes uploaded, fail_count the
	                		// consecutive failures, and last_time the wall-clock millis of the
	                		// last success (-1 if none).
	                		size = settings.getLong("data_submited_size", 0);
	                		fail_count = settings.getInt("submit_data_failed_count", 0);
	                		last_time = settings.getLong("last_submit_time", -1);
	                		// A missing data.db throws FileNotFoundException, which is caught
	                		// below; the check is then rescheduled like any other pass.
	                		FileInputStream is = openFileInput("data.db");
	                		// available() serves as the file's byte length for both the threshold
	                		// tests and the upload.
	                		int available_size = is.available();
	                		
	                		if (long_time) {
	                			small_size = true;
	                			long_time = false;
	                		} else if (last_time > 0) {
	                			//submit at least once a day
		                		Time last = new Time();
		                		last.set(last_time);
		                		Time now = new Time();
		                		now.setToNow();
	
		                		// A new calendar day (different year or day of year, local time)
		                		// since the last success forces an upload; a last_time of -1,
		                		// meaning never submitted, does the same.
		                		if (last.year != now.year || last.yearDay != now.yearDay) {
		                			long_time = true;
		                		}
	                		} else {
	                			long_time = true;
	                		}
	                		
	                		// The upload is skipped only when it is not forced, and either 10240
	                		// bytes have already been sent in total or the file is under 1024
	                		// bytes, and the file is also under 5120 bytes. Example: size 20000
	                		// with a 3000-byte file on the same day is skipped; size 0 with a
	                		// 3000-byte file is uploaded; a file of 5120 bytes or more is always
	                		// uploaded.
	                		if (!(small_size || long_time)
	                			&& (size >= 10240 || available_size < 1024) && available_size < 5120) {
	                			is.close();
	                		} else {
	                			try {
	                				WebClient client = AppRuntime.getWebClient();
	                				boolean res = client.submitStat(is, available_size);
	                				is.close();
	                			
	                				if (res) {
	                					//success
	                					deleteFile("data.db");
	                					WatchDog.getInstance().enableSave();
	                					
	                					SharedPreferences.Editor editor = settings.edit();
	                					editor.putLong("data_submited_size", size + available_size);
	                					editor.putInt("submit_data_failed_count", 0);
	                					editor.putLong("last_submit_time", System.currentTimeMillis());
	                					editor.commit();
	                				} else {
	                					//failed
	                					WatchDog.getInstance().enableSave();
	                					// The failure is itself logged as an event carrying the
	                					// count from before this attempt; the count is then raised
	                					// and saved.
	                					WatchDog.saveEventWatchData("submit_failed", String.valueOf(fail_count));
	                					fail_count++;
	                					
	                					// Caps a file that keeps growing while uploads fail: at
	                					// 10240 bytes or more it is discarded and saving stays on;
	                					// from 5120 to 10239 bytes, event saving is turned off
	                					// until a later success or discard re-enables it.
	                					if (available_size >= 5120) {
	                						if (available_size >= 2 * 5120) {
	                							//10k or bigger, clean it
	                							deleteFile("data.db");
	                							WatchDog.getInstance().enableSave();
	                						} else {
	                							//disable log for save file size
	                							WatchDog.getInstance().disableSave();
	                						}
	                					}
	                					
	                					SharedPreferences.Editor editor = settings.edit();
	                					editor.putInt("submit_data_failed_count", fail_count);
	                					editor.commit();
	                				}
	                			} catch (Exception e) {
	                				e.printStackTrace();
	                				Utils.logException(e);
	                				// The stream is closed here as well, because the exception may
	                				// have skipped the close after submitStat; closing a
	                				// FileInputStream twice is harmless.
	                				try {
	                					is.close();
	                				} catch (IOException ce) {
	                					ce.printStackTrace();
	                				}
	                			}
	                		}
	                	} catch (FileNotFoundException e) {
	                		e.printStackTrace();
	                	} catch (IOException e) {
	                		e.printStackTrace();
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                		Utils.logException(e);
	                	}
	                	
	                	// Once 10240 bytes have been uploaded and no daily upload was forced in
	                	// this pass, checks slow to hourly; otherwise they repeat every minute.
	                	if (!long_time && size >= 10240) {
	                		this.sendEmptyMessageDelayed(WATCH_DATA_NEXT_SUBMIT, 3600000);
	                	} else {
	                		this.sendEmptyMessageDelayed(WATCH_DATA_NEXT_SUBMIT, 60000);
	                	}
					}break;
					
					}
				}
        	};
        	
        	// The first message starts the cycle at once; Looper.loop then blocks this thread and
        	// dispatches the self-scheduled messages.
        	mHandler.sendEmptyMessage(WATCH_DATA_NEXT_SUBMIT);
        	
        	Looper.loop();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		//create the singletons
		JobQueue.getInstance();
		JobScheduler.getInstance();
		
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI, so without this data scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(mSDCardReceiver, new IntentFilter(filter));
        
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkListener, new IntentFilter(intentFilter));
		
        IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryListener, new IntentFilter(batteryIntent));
        
        IntentFilter intentFilter2 = new IntentFilter();    
        intentFilter2.addAction("com.i9i8.nanopage.weibo.publish.success");
        intentFilter2.addAction("com.i9i8.nanopage.weibo.publish.fail");
        intentFilter2.addAction("com.i9i8.nanopage.weibo.comment.success");
        intentFilter2.addAction("com.i9i8.nanopage.weibo.comment.fail");
        registerReceiver(mWeiboReceiver, new IntentFilter(intentFilter2));
        
        SubmitWatchDataThread thread = new SubmitWatchDataThread();
        // Minimum priority keeps the statistics work from competing with the main thread.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
	}
	
	@Override
	public void onTerminate() {
		// Android does not call onTerminate on production devices, so these unregistrations take
		// effect only in emulated processes.
		unregisterReceiver(mSDCardReceiver);
		unregisterReceiver(mNetworkListener); 
		unregisterReceiver(mBatteryListener);
		unregisterReceiver(mWeiboReceiver);
		
		super.onTerminate();
	}
}
