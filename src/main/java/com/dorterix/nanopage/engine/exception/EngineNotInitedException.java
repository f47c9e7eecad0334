/*
 * Checked exception with a message, declared by StockSite's URL and page methods.
 */
package com.dorterix.nanopage.engine.exception;

public class EngineNotInitedException extends Exception {

	public EngineNotInitedException(String msg) {
		super(msg);
	}

}
