package com.dorterix.nanopage.engine.exception;

/**
 * Not an IOException: callers catch it apart from network failures.
 */
public class InvalidServerResponseException extends Exception {

	public InvalidServerResponseException(String msg) {
		super(msg);
	}

	public InvalidServerResponseException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
