/*
 * Maps short tag-based logging calls onto java.util.logging, fetching the logger named by the tag
 * on each call and opening its level to ALL.
 */
package com.dorterix.nanopage.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	public static Logger getLogger(String name) {
		Logger logger = Logger.getLogger(name);
		logger.setLevel(Level.ALL);
		return logger;
	}

	public static void v(String tag, String msg) {
		Log.getLogger(tag).log(Level.FINE, msg);
	}

	/**
	 * d logs at INFO, which default handlers print, while v's FINE usually stays hidden.
	 */
	public static void d(String tag, String msg) {
		Log.getLogger(tag).log(Level.INFO, msg);
	}

	public static void w(String tag, String msg) {
		Log.getLogger(tag).log(Level.WARNING, msg);
	}

	public static void e(String tag, String msg) {
		Log.getLogger(tag).log(Level.SEVERE, msg);
	}

}
