/*
 * Feeds one chtml headline page, given as bytes, into Site's parser and checks each field the
 * parser derives from it. The parser resolves links against the page URL and takes original URLs
 * from the url query parameter. It decodes entities, reads otime as local time and turns divs
 * marked ad into AdLinkSnippets. The page is then serialized and read back, to show that update
 * times, including a missing one, survive the round trip.
 */
package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Headline pages read the way a site shows them: online chtml bytes. */
public class HeadlinePageTest {
	@Test
	public void chtmlPageFromServer() throws Exception {
		String url = "http://gw.example/rn.php?version=2_0&url=http%3A%2F%2Fnews.example%2F&result_type=chtml";
		String html = "<meta name=\"nano_page_type\" content=\"NANOPAGE_HEADLINES\" />\n"
				+ "<div class=\"headline\">\n"
				+ "<a href=\"rn.php?version=2_0&amp;url=http%3A%2F%2Fnews.example%2F1\" otime=\"2012-03-01 08:30:00\">One &amp; two</a>\n"
				+ "<span class=\"summary\">First lines</span>\n"
				+ "<img class=\"thumbnail\" src=\"/img?id=1&amp;w=80\" tw=\"80\" th=\"60\" />\n</div>\n"
				+ "<div class=\"headline\" ad=\"rw\" ad_expire=\"2012-12-31 23:59:59\">\n"
				+ "<a href=\"http://ads.example/p\">Ad</a>\n</div>\n";
		Site site = new Site("41", "News", null, url, "http://news.example/", null);
		// The bytes are parsed as if they were fetched from url, so relative links resolve against
		// that address.
		LinkSnippetListPage page = site.getLinkSnippetListPageFromByteArray(url, html.getBytes(StandardCharsets.UTF_8), 0, "v1");

		assertEquals("http://news.example/", page.getOriginalUrl());
		assertEquals(2, page.getSnippetCount());
		LinkSnippet one = page.getSnippet(0);
		// The relative href is resolved against the page's directory, and its "&amp;" is decoded
		// to "&".
		assertEquals("http://gw.example/rn.php?version=2_0&url=http%3A%2F%2Fnews.example%2F1", one.getUrl());
		// The original URL is the decoded value of the link's url parameter.
		assertEquals("http://news.example/1", one.getOriginalUrl());
		assertEquals("One & two", one.getTitle());
		assertEquals("First lines", one.getSummary());
		// A src that starts with "/" resolves against the gateway host's root, not against the
		// news site.
		assertEquals("http://gw.example/img?id=1&w=80", one.getThumbnailUrl());
		assertEquals(60, one.getThumbnailHeight());
		assertEquals(new GregorianCalendar(2012, 2, 1, 8, 30, 0).getTime(), one.getUpdateTime());
		// Every snippet takes its site name from the Site that parsed it.
		assertEquals("News", one.getSiteName());
		// The ad attribute makes the second headline an AdLinkSnippet; its value "rw" maps to
		// AD_TYPE_ARTICLE.
		AdLinkSnippet ad = (AdLinkSnippet) page.getSnippet(1);
		assertEquals(AdLinkSnippet.AD_TYPE_ARTICLE, ad.getAdType());
		assertEquals(new GregorianCalendar(2012, 11, 31, 23, 59, 59).getTime(), ad.getAdExpire());

		// kept as the reader's cache and read back: a headline without a time still has none
		LinkSnippetListPage cached = LinkSnippetListPage.deserializeListPage(LinkSnippetListPage.serializeListPage(page));
		assertEquals(one.getUpdateTime(), cached.getSnippet(0).getUpdateTime());
		assertNull(cached.getSnippet(1).getUpdateTime());
	}

}
