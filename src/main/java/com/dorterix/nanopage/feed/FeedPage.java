package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;

/**
 * The items of one feed; the raw feed XML is its html content.
 */
public class FeedPage extends LinkSnippetListPage {

	public FeedPage(String feedUrl) {
		super(feedUrl, 0, "", null, null);
	}

	@Override
	public String getOriginalUrl() {
		return url;
	}

	/**
	 * Items are added before the site name is known, so they get it here too.
	 */
	@Override
	public void setSiteName(String siteName) {
		super.setSiteName(siteName);
		for (LinkSnippet s : snippets) {
			s.setSiteName(siteName);
		}
	}
}
