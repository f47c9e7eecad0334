package com.i9i8.nanopage;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * Follows no redirect, so the caller can read the first response's Location header itself.
 */
class IgnoreRedirectHandler implements RedirectHandler {
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) {
		return null;
	}
}
