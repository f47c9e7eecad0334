/*
 * Reacts to connectivity-change broadcasts by choosing an HTTP proxy for both the shared WebClient
 * and weibo4j's Configuration, recording a network label in WatchData.sNetworkMode, and
 * broadcasting SUSPEND_DOWNLOAD or RESUME_DOWNLOAD while stopping or starting the JobScheduler.
 * When the reported network has just disconnected, the same decision is made for the
 * "otherNetwork" extra instead. Download choices read PreferencesStore flags and
 * BatteryListener.mBatteryStatus, so those must already hold current values. Prefetch scheduling
 * is started only on Wi-Fi while the battery is charging or full.
 */
package com.i9i8.nanopage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.watch.WatchData;

import weibo4j.Configuration;

public class NetworkListener extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction(); 
        Log.d("test", action);
        
        // Any other action is ignored; this string is the platform's connectivity-change action.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {  
            try {  
                Bundle bundle = intent.getExtras();  
                // info describes the network the broadcast is about; it is not read when
                // noConnectivity is true.
                NetworkInfo info =(NetworkInfo) bundle.get("networkInfo");
                WebClient wc = AppRuntime.getWebClient(); 
                
                // noConnectivity true means no network at all, so the app is put fully offline
                // without looking at info.
                boolean offline = bundle.getBoolean("noConnectivity");
                if (offline) {
        			WatchData.sNetworkMode = "NoNetwork";
					// The two clients are switched together: a null host and port for the
					// WebClient and empty strings for Configuration both mean a direct connection.
					wc.switchProxy(null, null);
					Configuration.setProxy("", "");
					context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
					JobScheduler.getInstance().stopRun();
                } else {
                	NetworkInfo.State state = info.getState(); 
                	if (state.equals(NetworkInfo.State.CONNECTED)) {
                		
                		String apn= info.getExtraInfo();
                		String type = info.getTypeName();
                		if (type != null && apn != null) {
                			if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("cmwap")) {
								wc.switchProxy("10.0.0.172", 80);
								Configuration.setProxy("10.0.0.172", "80");
							} else if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("uniwap")) {
								wc.switchProxy("10.0.0.172", 80);
								Configuration.setProxy("10.0.0.172", "80");
							} else if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("ctwap")) {
								wc.switchProxy("10.0.0.200", 80);
								Configuration.setProxy("10.0.0.200", "80");
							} else { 
								wc.switchProxy(null, null);
								Configuration.setProxy("", "");
							}
                		} else {
							wc.switchProxy(null, null);
							Configuration.setProxy("", "");
						}
                		
                		// Example labels are "MOBILE-cmwap", or just "WIFI" when no APN extra is
                		// present.
                		if (apn != null)
            				WatchData.sNetworkMode = type + "-" + apn;
            			else
            				WatchData.sNetworkMode = type;
                		
                		// An unknown type suspends downloads and stops scheduled prefetch.
                		if (type == null) {
							context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
                			Log.d("test", "not wifi and battery charging");
                			JobScheduler.getInstance().stopRun();
						} else if (type.equalsIgnoreCase("MOBILE")) {
                			// On mobile, downloads follow downloadByMobile, but scheduled prefetch
                			// is always stopped.
                			if (PreferencesStore.downloadByMobile == false)
                				context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
                			else
								context.sendBroadcast(new Intent("com.i9i8.nanopage.RESUME_DOWNLOAD"));
                			Log.d("test", "not wifi and battery charging");
                			JobScheduler.getInstance().stopRun();
                		} else if (type.equalsIgnoreCase("WIFI")) {
                			if (PreferencesStore.downloadByWifi == false)
                				context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
                			else
								context.sendBroadcast(new Intent("com.i9i8.nanopage.RESUME_DOWNLOAD"));
                			// Scheduled prefetch starts only on Wi-Fi with a charging or full
                			// battery; otherwise its current run state is left unchanged.
                			if (BatteryListener.mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                					BatteryListener.mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
								Log.d("test", "wifi and battery charging");
								JobScheduler.getInstance().startRun();
							}
                		} else {
            				context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
                		}
					} else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
						NetworkInfo otherinfo = (NetworkInfo) bundle.get("otherNetwork");
						// With no fallback network this is handled the same as noConnectivity.
						if (otherinfo == null) {
							WatchData.sNetworkMode = "NoNetwork";
							wc.switchProxy(null, null);
							Configuration.setProxy("", "");
							context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
							Log.d("test", "not wifi and battery charging");
							JobScheduler.getInstance().stopRun();
						} else {
							NetworkInfo.State otherstate = otherinfo.getState();
							// Same proxy, label and download decisions as the connected branch
							// above, except that an unrecognised type here also stops the
							// JobScheduler.
							if (otherstate.equals(NetworkInfo.State.CONNECTED)) {
								String apn= otherinfo.getExtraInfo();
                        		String type = otherinfo.getTypeName();
                        		if (type != null && apn != null) {
                        			if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("cmwap")) {
    									wc.switchProxy("10.0.0.172", 80);
    									Configuration.setProxy("10.0.0.172", "80");
    								} else if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("uniwap")) {
    									wc.switchProxy("10.0.0.172", 80);
    									Configuration.setProxy("10.0.0.172", "80");
    								} else if (type.equalsIgnoreCase("MOBILE") && apn.equalsIgnoreCase("ctwap")) {
    									wc.switchProxy("10.0.0.200", 80);
    									Configuration.setProxy("10.0.0.200", "80");
    								} else {
    									wc.switchProxy(null, null);
    									Configuration.setProxy("", "");
    								}
                        		} else {
    								wc.switchProxy(null, null);
    								Configuration.setProxy("", "");
    							}
                        		
                        		if (apn != null)
                    				WatchData.sNetworkMode = type + "-" + apn;
                    			else
                    				WatchData.sNetworkMode = type;
                        		
								if (type == null) {
									context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
		                			Log.d("test", "unknown network type, stop prefetching");
		                			JobScheduler.getInstance().stopRun();
								} else if (type.equalsIgnoreCase("MOBILE")) {
		                			if (PreferencesStore.downloadByMobile == false)
		                				context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
		                			else
										context.sendBroadcast(new Intent("com.i9i8.nanopage.RESUME_DOWNLOAD"));
		                			Log.d("test", "mobile network and battery charging");
		                			JobScheduler.getInstance().stopRun();
		                		} else if (type.equalsIgnoreCase("WIFI")) {
		                			if (PreferencesStore.downloadByWifi == false)
		                				context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
		                			else
										context.sendBroadcast(new Intent("com.i9i8.nanopage.RESUME_DOWNLOAD"));
		                			if (BatteryListener.mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
		                					BatteryListener.mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
										Log.d("test", "wifi and battery charging");
										JobScheduler.getInstance().startRun();
									}
		                		} else {
		            				context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
		                			Log.d("test", "not wifi and battery charging");
		                			JobScheduler.getInstance().stopRun();
		                		}
							} else {
								WatchData.sNetworkMode = "NoNetwork";
								wc.switchProxy(null, null);
								Configuration.setProxy("", "");
								context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
								Log.d("test", "not wifi and battery charging");
	                			JobScheduler.getInstance().stopRun();
							}
						}
					} else {
						WatchData.sNetworkMode = "NoNetwork";
						wc.switchProxy(null, null);
						Configuration.setProxy("", "");
						context.sendBroadcast(new Intent("com.i9i8.nanopage.SUSPEND_DOWNLOAD"));
						Log.d("test", "not wifi and battery charging");
            			JobScheduler.getInstance().stopRun();
					} 
                }
            } catch (Exception e) {  
                Utils.logException(e);
                e.printStackTrace();  
            }
        } 
	}
}
