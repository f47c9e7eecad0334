package com.dorterix.nanopage.engine;

/**
 * A link of a page, as written there.
 */
public class UrlWithAnchorText {
	public final String url;
	public final String anchorText;

	public UrlWithAnchorText(String url, String anchorText) {
		this.url = url;
		this.anchorText = anchorText;
	}
}
