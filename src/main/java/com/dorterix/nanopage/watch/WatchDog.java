/*
 * Routes watch records to a pluggable Saver through a lazily created singleton, and offers static
 * helpers that build exception and event records from raw input. save checks a public disable flag
 * first, then uses the installed saver, or otherwise a default that discards the data.
 */
package com.dorterix.nanopage.watch;

import com.dorterix.nanopage.common.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WatchDog {
	
    private WatchDog() {
	    disableSaveFlag = false;
	}

	private static WatchDog sInstance;

	/**
	 * Fallback used while no saver is installed; it drops every record.
	 */
	private Saver defaultSaver = new Saver(){
		@Override
		public void save(WatchData data) { 
		}
	};

	/**
	 * 是否禁止存储日志
	 */
	public boolean disableSaveFlag = false;

	protected Saver saver = null;

	public static synchronized WatchDog getInstance() {
		if (sInstance == null) {
			sInstance = new WatchDog();
		}
		return sInstance;
	}

	public void disableSave() {
		disableSaveFlag = true;
	}
	
	public void enableSave() {
		disableSaveFlag = false;
	}

	public void setSaver(Saver saver) {
		this.saver = saver;
	}
	
	/**
	 * The flag is checked before the saver, so disableSave suppresses output even when a saver is
	 * set.
	 */
	public void save(WatchData data) {
		if (disableSaveFlag) {
			return;
		}
		if (saver != null) {
			saver.save(data);
		} else {
			defaultSaver.save(data);
		}
	}

	public static void saveExceptionWatchData(Throwable th) {
		try {
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			th.printStackTrace(printWriter);
			// Newlines become ';' and tabs become spaces, because the formatted record uses tabs
			// as separators and a newline as its terminator.
			final String stack = // 先处理成字符串后再处理字符
			    result.toString().replace('\n', ';').replace('\t', ' ');
			final ExceptionWatchData exceptionWatchData =
				new ExceptionWatchData(WatchData.sNetworkMode,
					th.toString().replace('\n', ';').replace('\t', ' '), stack);
			exceptionWatchData.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveEventWatchData(String eventName, String value) {
		try {
			// Measures how long the record's save() takes and logs the duration at debug level;
			// any exception is printed rather than thrown to the caller.
			long time1 = System.currentTimeMillis();
			final EventWatchData eventWatchData =
				new EventWatchData(WatchData.sNetworkMode, eventName, value);
			eventWatchData.save();
			long time2 = System.currentTimeMillis();
			long t = time2 - time1;
			Log.d("test", "time for saveEventWatchData: " + t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface Saver{
		void save(WatchData data);
	}
	
	
}
