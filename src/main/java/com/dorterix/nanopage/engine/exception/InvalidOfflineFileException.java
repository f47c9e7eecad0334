/*
 * Checked exception that carries a message and no cause.
 */
package com.dorterix.nanopage.engine.exception;

public class InvalidOfflineFileException extends Exception {

	public InvalidOfflineFileException(String msg) {
		super(msg);
	}

}
