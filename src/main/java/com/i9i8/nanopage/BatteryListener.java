/*
 * Reacts to battery-changed broadcasts. It starts the JobScheduler singleton's run when the device
 * is charging or full and the active network is connected wifi, and stops it on the other
 * statuses. The last status is kept in the public static mBatteryStatus, where other classes can
 * read it.
 */
package com.i9i8.nanopage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryListener extends BroadcastReceiver {
    public static String LOG_TAG = "BatteryListener";
    public static int mBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    
    @Override
    public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	Log.d(LOG_TAG, action);
	
	if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
	    mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	    Log.d(LOG_TAG, "batteryStatus: " + mBatteryStatus);	

	    // If the device is charging but no wifi network is connected, the scheduler is neither
	    // started nor stopped, so it keeps its previous state.
	    if (mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL ||
		    mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
		ConnectivityManager connManager = 
		    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
		    String conn_type = netInfo.getTypeName();
		    if (conn_type != null && conn_type.equalsIgnoreCase("wifi")) {
			Log.d("test", "battery charging and wifi");
			JobScheduler.getInstance().startRun();
		    }
		}
	    }
	    else if (mBatteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING ||
		    mBatteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING ||
		     mBatteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
		
		Log.d(LOG_TAG, "battery discharging");
		JobScheduler.getInstance().stopRun();
	    }
	    else {
		// Any status value not listed above also stops the run.
		JobScheduler.getInstance().stopRun();
	    }
	}
    }

}
