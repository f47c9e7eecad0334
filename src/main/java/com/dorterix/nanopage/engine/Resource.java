package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Utils;

/**
 * Something fetched from a URL: expires is in epoch seconds, version is the server's ETag.
 */
public abstract class Resource {
	protected String url;
	protected long expires;
	protected String version;
	// taken from the "url" query parameter of url when not set
	protected String originalUrl = null;
	protected String siteName = null;

	public Resource(String url, long expires, String version) {
		this.url = url;
		this.expires = expires;
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public long getExpires() {
		return expires;
	}

	public String getVersion() {
		return version;
	}

	public String getOriginalUrl() {
		if (originalUrl == null) {
			originalUrl = Utils.getQueryParam(url, "url");
		}
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
}
