/*
 * String key/value store; GoogleReader keeps its auth key in it under "google_authkey".
 */
package com.dorterix.nanopage.common;

public interface IPropertyStore {
	public String get(final String key);

	public void put(final String key, final String value);
}
