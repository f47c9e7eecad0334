/*
 * Receives the charset a chardet detector reports through Notify and records it, setting found so
 * callers can tell a result arrived.
 */
package com.dorterix.nanopage.common;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

class CharsetDetectionObserver implements nsICharsetDetectionObserver {
	public boolean found = false;

	public String contentCharset = null;

	public void Notify(String charset) {
		contentCharset = charset;
		found = true;
	}
}
