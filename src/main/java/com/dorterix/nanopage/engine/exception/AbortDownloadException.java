package com.dorterix.nanopage.engine.exception;

/**
 * Thrown by a progress listener to stop a download; the message is the site id.
 */
public class AbortDownloadException extends Exception {

	public AbortDownloadException(String siteId) {
		super(siteId);
	}

}
