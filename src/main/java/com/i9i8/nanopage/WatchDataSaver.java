/*
 * Appends gzip-compressed WatchDog records to the app-private file data.db once init has
 * registered this singleton as WatchDog's saver; without init there is no context to open the file
 * with.
 */
package com.i9i8.nanopage;

import android.content.Context;

import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class WatchDataSaver implements WatchDog.Saver {
	private Context mContext;
	boolean isInited = false;
	static WatchDataSaver instance = new WatchDataSaver();

	protected void init(Context context) {
	    mContext = context;
		WatchDog watchDog = WatchDog.getInstance();
		watchDog.setSaver(this);
		isInited = true;
	}

	@Override
	public void save(WatchData data) {
		synchronized(this) {
			try {
				// Each call writes a separate gzip stream in append mode, so the file is a chain
				// of gzip members; the synchronized block keeps concurrent saves from
				// interleaving.
				FileOutputStream os = mContext.openFileOutput("data.db", Context.MODE_APPEND);
				try {
					GZIPOutputStream gzout = new GZIPOutputStream(os);
					try {
						gzout.write(data.getFormattedData().getBytes());
					} finally {
						gzout.close();
					}
				} finally {
					os.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static WatchDataSaver getInstance() {
		return instance;
	}
}
