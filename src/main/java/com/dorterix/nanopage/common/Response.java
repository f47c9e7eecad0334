/*
 * Carries one response: status code, expiry, entity tag and raw body bytes, with the body readable
 * either as bytes or as UTF-8 text.
 */
package com.dorterix.nanopage.common;

import com.dorterix.nanopage.watch.WatchDog;

import java.io.UnsupportedEncodingException;

public class Response {
	private int statusCode;
	private long expires;
	private String etag;
	private byte[] content;

	public Response(int statusCode, long expires, String etag, byte[] bytes) {
		super();
		this.statusCode = statusCode;
		this.expires = expires;
		this.etag = etag;
		this.content = bytes;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getExpires() {
		return expires;
	}

	public String getEtag() {
		return etag;
	}

	/**
	 * Decodes the bytes as UTF-8; if the encoding were rejected, the exception goes to WatchDog
	 * and an empty string is returned.
	 */
	public String getContent() {
		String result = "";
		try {
			result = new String(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
		}
		return result;
	}

	public byte[] getBytes() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Reports 0 when no body is set, so callers need no null check.
	 */
	public int getContentLength() {
		return content == null ? 0 : content.length;
	}
}
