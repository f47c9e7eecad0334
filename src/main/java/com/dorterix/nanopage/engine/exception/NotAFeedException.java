package com.dorterix.nanopage.engine.exception;

/**
 * The fetched document is no RSS or Atom feed.
 */
public class NotAFeedException extends InvalidServerResponseException {

	public NotAFeedException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
