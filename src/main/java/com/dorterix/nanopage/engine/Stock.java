/*
 * A stock's code and name, set once in the constructor and only read afterwards.
 */
package com.dorterix.nanopage.engine;

public class Stock {
	private String code;
	private String name;

	public Stock(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
