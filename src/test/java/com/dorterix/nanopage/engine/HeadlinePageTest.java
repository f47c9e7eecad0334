package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Headline pages read the way a site shows them: online chtml bytes and an offline shtml copy. */
public class HeadlinePageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		LinkSnippetListPage page = site.getLinkSnippetListPageFromByteArray(url, html.getBytes(StandardCharsets.UTF_8), 0, "v1");

		assertEquals("http://news.example/", page.getOriginalUrl());
		assertEquals(2, page.getSnippetCount());
		LinkSnippet one = page.getSnippet(0);
		assertEquals("http://gw.example/rn.php?version=2_0&url=http%3A%2F%2Fnews.example%2F1", one.getUrl());
		assertEquals("http://news.example/1", one.getOriginalUrl());
		assertEquals("One & two", one.getTitle());
		assertEquals("First lines", one.getSummary());
		assertEquals("http://gw.example/img?id=1&w=80", one.getThumbnailUrl());
		assertEquals(60, one.getThumbnailHeight());
		assertEquals(new GregorianCalendar(2012, 2, 1, 8, 30, 0).getTime(), one.getUpdateTime());
		assertEquals("News", one.getSiteName());
		AdLinkSnippet ad = (AdLinkSnippet) page.getSnippet(1);
		assertEquals(AdLinkSnippet.AD_TYPE_ARTICLE, ad.getAdType());
		assertEquals(new GregorianCalendar(2012, 11, 31, 23, 59, 59).getTime(), ad.getAdExpire());
	}

	@Test
	public void shtmlOfflineCopy() throws Exception {
		File dir = tmp.newFolder("offline", "42");
		write(new File(dir, "meta"), "site_id=42\nsite_name=Offline news\noriginal_url=http://news.example/\n"
				+ "result_type=shtml\nentry=index.html\ntime=1330590600000\n");
		write(new File(dir, "index.html"), "<meta name=\"nano_page_type\" content=\"NANOPAGE_HEADLINES\" />\n"
				+ "<a href=\"a1.html\" otime=\"1330590600\">Article one</a><br/>\n"
				+ "<a href=\"sub/a2.html\">Article two</a><br/>\n");
		write(new File(dir, "a1.html"), "<div class=\"articletitle\">Article one</div><p>Body one</p>");

		List<Site> sites = OfflineModeHelper.scanOfflineDownloadDir(dir.getParent());
		assertEquals(1, sites.size());
		Site site = sites.get(0);
		assertTrue(site.getIsOffline());
		assertFalse(site.isOfflineFileIncludeImage());
		assertEquals("Offline news", site.getSiteName());
		assertEquals("http://news.example/", site.getOriginalUrl());
		assertEquals(new Date(1330590600000L), site.getLastUpdateTime());

		LinkSnippetListPage page = site.getLinkSnippetListPage();
		assertEquals(2, page.getSnippetCount());
		LinkSnippet one = page.getSnippet(0);
		assertEquals("file://" + new File(dir, "a1.html").getAbsolutePath(), one.getUrl());
		assertEquals(new Date(1330590600000L), one.getUpdateTime());
		assertEquals("file://" + new File(dir, "sub/a2.html").getAbsolutePath(), page.getSnippet(1).getUrl());
		HtmlResource article = one.getTargetResource();
		assertNotNull(article);
		assertTrue(article.getHtmlContent().contains("Body one"));
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
