/*
 * Checked exception whose single constructor takes only a message.
 */
package com.dorterix.nanopage.engine.exception;

public class OfflineFileDownloadPathNotDefinedException extends Exception {

	public OfflineFileDownloadPathNotDefinedException(String msg) {
		super(msg);
	}

}
