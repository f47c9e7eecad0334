/*
 * Keeps the Google account name and password in static fields; the eagerly created instance holds
 * no state of its own.
 */
package com.dorterix.nanopage.engine;

public class GoogleUser {
	private static GoogleUser instance = new GoogleUser();

	public static GoogleUser getInstance() {
		return instance;
	}

	public static String username;

	public static String password;

}
