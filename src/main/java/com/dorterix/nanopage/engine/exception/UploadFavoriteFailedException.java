package com.dorterix.nanopage.engine.exception;

/**
 * The server refused the request; the message starts with its error code.
 */
public class UploadFavoriteFailedException extends Exception {

	public UploadFavoriteFailedException(int code, String msg) {
		super(code + ": " + msg);
	}

}
