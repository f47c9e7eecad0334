/*
 * Mutable holder that pairs a web view and a snippet with article text and load flags.
 */
package com.i9i8.nanopage;

import com.dorterix.nanopage.engine.LinkSnippet;

class ArticleData {
	public MyWebView webview = null;
	public LinkSnippet snippet = null;
	public String articleContent = null;
	public boolean isLoaded = false;
	public boolean isLoading = false;
}
