package com.dorterix.nanopage.feed;

import static org.junit.Assert.assertEquals;

import com.dorterix.nanopage.engine.LinkSnippetListPage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An Atom feed read by FeedSite from an offline file. Run under Robolectric, the app's host, where
 * android-all's legacy org.apache.http classes shadow httpclient's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedSiteTest {
	private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<title>Atom blog</title><entry><title>Entry one</title><link rel=\"alternate\" href=\"http://atom.example/1\"/>"
			+ "\n    <id>tag:1</id>\n    <updated>2012-03-01T16:30:00+08:00</updated><summary>Sum</summary>"
			+ "<content type=\"html\">&lt;p&gt;Body&lt;/p&gt;</content></entry></feed>";
	private static final Date MARCH_1_0830_UTC = new Date(1330590600000L);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void atomFeedFromOfflineFile() throws Exception {
		File f = tmp.newFile("index.feed.xml");
		Files.write(f.toPath(), ATOM.getBytes(StandardCharsets.UTF_8));
		LinkSnippetListPage page = new FeedSite("Atom", "file://" + f.getAbsolutePath()).getLinkSnippetListPage();

		assertEquals("Atom blog", page.getTitle());
		assertEquals(1, page.getSnippetCount());
		FeedItem one = (FeedItem) page.getSnippet(0);
		assertEquals("http://atom.example/1", one.getUrl());
		assertEquals("<p>Body</p>", one.getDescriotion());
		// read from an indented feed: the whitespace before a tag is not part of its text
		assertEquals(MARCH_1_0830_UTC, one.getUpdateTime());
		assertEquals("tag:1", one.getGoogleEntryID());
	}
}
