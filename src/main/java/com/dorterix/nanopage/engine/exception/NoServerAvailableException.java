/*
 * Checked exception with a message; StockSite's URL methods declare it.
 */
package com.dorterix.nanopage.engine.exception;

public class NoServerAvailableException extends Exception {

	public NoServerAvailableException(String msg) {
		super(msg);
	}

}
