/*
 * Shows a startup screen while a background thread sets up the web client and then the client, and
 * sends the user on by the outcome. The thread reports through mHandler: MSG_PART_INIT updates the
 * status text after the first step, MSG_OK opens the sites list, and MSG_ERROR opens the offline
 * sites list when external storage is mounted, or otherwise shows a dialog whose button closes the
 * activity. After the second step the thread logs an open event and, at most once per 24 hours,
 * starts a sweep of cached images older than a day.
 */
package com.i9i8.nanopage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;

public class StartupActivity extends Activity {

   /**
    * Dialog id passed to showDialog in the error branch; it is the only id onCreateDialog builds,
    * and any other id gets null.
    */
   private final int DIALOG_NO_NETWORK_AND_NO_SDCARD = 0;
   static final int MSG_PART_INIT = 0;
   static final int MSG_OK = 1;
   static final int MSG_ERROR = 2;
   /**
    * Created with the activity on the main thread, so messages sent from the startup thread are
    * handled on the UI thread, where views can change and activities can start. Exceptions in any
    * branch are printed and passed to WatchDog rather than crashing.
    */
   private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         try {
            switch (msg.what) {
            case MSG_OK: {
               Intent intent = new Intent();
               intent.setClass(StartupActivity.this.getApplicationContext(),
                     NanopageSitesActivity.class);
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               StartupActivity.this.startActivity(intent);
               StartupActivity.this.finish();
               break;
            }
            case MSG_PART_INIT:
               TextView tv = (TextView) findViewById(R.id.init_text);
               tv.setText(R.string.connect);
               break;
            case MSG_ERROR: {
               // The offline list opens only when the state is exactly MEDIA_MOUNTED; any other
               // state, such as removed or read-only, leads to the dialog.
               String status = Environment.getExternalStorageState();
               if (status.equals(Environment.MEDIA_MOUNTED)) {
                  Intent intent = new Intent();
                  intent.setClass(StartupActivity.this.getApplicationContext(),
                        NanopageOfflineSitesActivity.class);
                  intent.putExtra("is_from_start", true);
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  StartupActivity.this.startActivity(intent);
                  StartupActivity.this.finish();
               } else {
                  StartupActivity.this.showDialog(DIALOG_NO_NETWORK_AND_NO_SDCARD);
               }
               break;
            }
            }
         } catch (Exception e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
         }
      }
   };
   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      setContentView(R.layout.startup);
      new Thread(new Runnable() {
         @Override
         public void run() {
            Context context = getApplicationContext();
            // If this first step fails, the thread stops here, so neither the open event nor the
            // cache cleanup runs.
            if (Utils.initWebClientIfNecessary(context) == false) {
               mHandler.sendEmptyMessage(MSG_ERROR);
               return;
            }
            mHandler.sendEmptyMessage(MSG_PART_INIT);
            if (Utils.initClient(context)) {
               mHandler.sendEmptyMessage(MSG_OK);
            } else {
               mHandler.sendEmptyMessage(MSG_ERROR);
            }
            WatchDog.saveEventWatchData("open", "open");
            
            deleteCacheFiles();
         }
      }).start();
   }
   
   /**
    * With 24*60*60*1000 = 86,400,000 ms and a stored time T, the sweep starts only once now
    * exceeds T + 86,400,000. The default of 0 makes the first launch always start it.
    */
   void deleteCacheFiles() {
	   SharedPreferences config = this.getSharedPreferences("nanopage_config", MODE_PRIVATE);
	   long lastDeleteCacheTimestamp = config.getLong("last_clean_cache_time", 0);
	   
	   if (System.currentTimeMillis() - lastDeleteCacheTimestamp > 24*60*60*1000) {
		   new DeleteCacheFilesThread().start();
		   SharedPreferences.Editor editor = config.edit();
		   // The time is stored as soon as the thread starts, not when it ends, so a sweep that
		   // fails is not retried for another day.
		   editor.putLong("last_clean_cache_time", System.currentTimeMillis());
		   editor.commit();
	   }
   }
   
   /**
    * Deletes files in the image download directory last modified more than 24 hours ago.
    * deleteCount counts every delete call, whether or not it succeeded. Any exception, such as a
    * null file list, is logged and ends the sweep.
    */
   class DeleteCacheFilesThread extends Thread {
	   @Override
	   public void run() {
		   try {
	    	   DataFetchProfile profile = AppRuntime.getWebClient().getDataFetchProfile();
	    	   String imagePath = profile.getImageDownloadPath();
	    	   if (imagePath != null) {
	    		   File path = new File(imagePath);
	    		   if (path.exists()) {
                       int deleteCount = 0;
                       for (File f : path.listFiles()) {
                           if (f.lastModified() + 24*3600*1000 < System.currentTimeMillis()) {
                               f.delete();
                               deleteCount++;
                           }
                       }
                       
                       Log.d("DeleteCacheFilesThread", deleteCount + " file are deleted");
	    		   }
	    	   }
	       } catch (Exception e) {
	    	   e.printStackTrace();
	    	   Utils.logException(e);
	       }
	   }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DIALOG_NO_NETWORK_AND_NO_SDCARD:
         dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.init_nanopage_error_title_and_no_sdcard)
               .setMessage(R.string.init_nanopage_error_and_no_sdcard)
               .setNegativeButton(R.string.alert_dialog_close,
                     new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                           try {
                              // A failure to dismiss is ignored so the activity still finishes.
                              StartupActivity.this.dismissDialog(DIALOG_NO_NETWORK_AND_NO_SDCARD);
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                           StartupActivity.this.finish();
                        }
                     }).create();
         break;
      }
      return dialog;
   }
}
