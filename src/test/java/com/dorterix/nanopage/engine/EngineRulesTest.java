/*
 * Checks the engine rules the jobs depend on, using only static helpers and a temporary folder:
 * how relative URLs resolve, how query parameters are read and replaced, which server time formats
 * are accepted, and how offline folders are recognised from their meta files.
 */
package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.feed.FeedSite;
import com.google.api.client.escape.CharEscapers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules the jobs rest on: URL resolution, query parameters, server times, offline metas. */
public class EngineRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void toAbsUrl() {
		// A reference that is only a query replaces the base URL's query and keeps its path.
		assertEquals("http://h.example/a/b.php?page=2", Utils.toAbsUrl("http://h.example/a/b.php?page=1", "?page=2"));
		assertEquals("file:///sd/42/a1.html", Utils.toAbsUrl("file:///sd/42/index.html", "a1.html"));
		// The ".." step climbs out of sub/ before img/ is added.
		assertEquals("file:///sd/42/img/t.jpg", Utils.toAbsUrl("file:///sd/42/sub/a.html", "../img/t.jpg"));
		// A scheme-relative reference takes its scheme from the base URL; an absolute reference,
		// as in the next line, is returned unchanged.
		assertEquals("http://cdn.example/x", Utils.toAbsUrl("http://h.example/a", "//cdn.example/x"));
		assertEquals("https://o.example/", Utils.toAbsUrl("http://h.example/a", "https://o.example/"));
	}

	@Test
	public void queryParamsRoundTripThroughContentUrl() {
		String original = "http://news.example/a?x=1&y=新闻 2";
		String content = "http://gw.example/rn.php?version=2_0&url=" + CharEscapers.escapeUri(original);
		// getQueryParam decodes the escaped value, so non-ASCII characters and spaces come back
		// exactly as they were.
		assertEquals(original, Utils.getQueryParam(content, "url"));
		String chtml = Utils.setQueryParam(content, "result_type", "chtml");
		String shtml = Utils.setQueryParam(chtml, "result_type", "shtml");
		// Setting result_type twice replaces the first value rather than adding a second
		// parameter.
		assertEquals(content + "&result_type=shtml", shtml);
		assertEquals("shtml", Utils.getQueryParam(shtml, "result_type"));
		assertNull(Utils.getQueryParam(shtml, "none"));
		// The cache key drops result_type, so the chtml and shtml variants of a page share one
		// cache entry.
		assertEquals(content, Utils.getCacheKey(chtml));
	}

	@Test
	public void serverTimes() throws Exception {
		// Date-time strings are read as local time; ten-digit values count seconds and
		// thirteen-digit values count milliseconds.
		assertEquals(new GregorianCalendar(2012, 2, 1, 8, 30, 0).getTime(), Utils.parseOTime("2012-03-01 08:30:00"));
		assertEquals(1330590600000L, Utils.parseOTime("1330590600").getTime());
		assertEquals(1330590600000L, Utils.parseOTime("1330590600000").getTime());
		try {
			// An impossible day raises DateParseError instead of rolling over into March.
			Utils.parseOTime("2012-02-30 08:30:00");
			fail("no such day");
		} catch (Utils.DateParseError expected) {
		}
	}

	@Test
	public void offlineMetas() throws Exception {
		File dir = tmp.newFolder("offline", "42");
		write(new File(dir, "meta"), "site_id=42\nsite_name=N\nresult_type=chtml\nentry=index.html\n");
		// A meta file that names an entry page is not enough: the entry page must also exist.
		assertFalse("entry page missing", OfflineModeHelper.isValidOfflineFile(dir));
		write(new File(dir, "index.html"), "x");
		assertTrue(OfflineModeHelper.isValidOfflineFile(dir));
		// Any file URL inside the site folder finds its meta, even for a page such as a1.html that
		// was never written.
		Site site = OfflineModeHelper.getOfflineSite("file://" + new File(dir, "a1.html").getAbsolutePath());
		assertEquals("42", site.getSiteId());
		assertTrue(site.isOfflineFileIncludeImage());

		// A feed's offline folder is named by the md5 of the feed URL and described by a feedmeta
		// file.
		File feedDir = tmp.newFolder("offline", Utils.md5("http://feeds.example/e.xml"));
		write(new File(feedDir, "index.feed.xml"), "<rss/>");
		OfflineModeHelper.writeMetaFile(new File(feedDir, "feedmeta"), "Engadget", "http://feeds.example/e.xml");
		Site feed = OfflineModeHelper.getOfflineSite("file://" + new File(feedDir, "index.feed.xml").getAbsolutePath());
		assertTrue(feed instanceof FeedSite && feed.getIsOffline());
		assertEquals("Engadget", feed.getSiteName());
		// A file outside any offline site folder gives no site.
		assertNull(OfflineModeHelper.getOfflineSite("file://" + tmp.getRoot().getAbsolutePath() + "/x.html"));
	}

	static void write(File f, String s) throws Exception {
		// Creates missing parent folders first, since the nested offline paths may not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
