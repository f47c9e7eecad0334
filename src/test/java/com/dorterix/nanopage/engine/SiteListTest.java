package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorterix.nanopage.feed.FeedSite;

import java.util.List;

import org.junit.Test;

public class SiteListTest {

	@Test
	public void siteListGivesSitesAndFeedSites() throws Exception {
		String page = "<html><body>\n<div name=\"section_新闻\">\n"
				+ "<a id=\"41\" logo=\"http://img.example/41.png\" content_type=\"\" href=\"http://www.sina.com.cn/\">新浪新闻</a>\n"
				+ "<a id=\"98\" logo=\"\" content_type=\"picture\" href=\"http://pics.example/\">Pics</a>\n"
				+ "</div>\n<div name=\"section_Tech\">\n"
				+ "<a id=\"155\" logo=\"\" content_type=\"rss\" href=\"http://feeds.example/e.xml\">Engadget</a>\n"
				+ "</div>\n</body></html>";
		List<Site> sites = PageParseHelper.parseSites(page);

		assertEquals(3, sites.size());
		Site sina = sites.get(0);
		assertEquals("41", sina.getSiteId());
		assertEquals("新浪新闻", sina.getSiteName());
		assertEquals("新闻", sina.getCategory());
		assertEquals("http://www.sina.com.cn/", sina.getOriginalUrl());
		assertEquals("http://img.example/41.png", sina.getLogoUrl());
		assertFalse(sina.getIsPicSite() || sina instanceof FeedSite);
		assertTrue(sites.get(1).getIsPicSite());
		Site feed = sites.get(2);
		assertTrue(feed instanceof FeedSite);
		assertEquals("Engadget", feed.getSiteName());
		assertEquals("Tech", feed.getCategory());
		assertEquals("http://feeds.example/e.xml", feed.getUrl());
	}
}
