package com.dorterix.nanopage.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Feeds read by FeedSite (RSS over HTTP, Atom from an offline file) and a revalidated fetch. Run
 * under Robolectric, the app's host, where android-all's legacy org.apache.http classes shadow
 * httpclient's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedSiteTest {
	private static final String RSS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>科技新闻</title>"
			+ "<item><title>Post one</title><link>http://blog.example/1</link><description>Short text</description>"
			+ "<content:encoded><![CDATA[<p>Full text</p>]]></content:encoded>"
			+ "<pubDate>Thu, 01 Mar 2012 08:30:00 GMT</pubDate><guid>g1</guid></item>"
			+ "<item><title>Post two</title><link>http://blog.example/2</link><description>Second</description></item>"
			+ "</channel></rss>";
	private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
			+ "<title>Atom blog</title><entry><title>Entry one</title><link rel=\"alternate\" href=\"http://atom.example/1\"/>"
			+ "<id>tag:1</id><updated>2012-03-01T16:30:00+08:00</updated><summary>Sum</summary>"
			+ "<content type=\"html\">&lt;p&gt;Body&lt;/p&gt;</content></entry></feed>";
	private static final Date MARCH_1_0830_UTC = new Date(1330590600000L);

	private static HttpServer server;
	private static String base;
	private static final AtomicInteger notModified = new AtomicInteger();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rss", ex -> send(ex, 200, RSS));
		server.createContext("/page", ex -> {
			if ("\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				notModified.incrementAndGet();
				send(ex, 304, null);
			} else {
				ex.getResponseHeaders().add("ETag", "\"v1\"");
				ex.getResponseHeaders().add("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");
				send(ex, 200, "hello");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b == null ? -1 : b.length);
		if (b != null) {
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	@Test
	public void rssFeedOverHttp() throws Exception {
		String url = base + "/rss";
		LinkSnippetListPage page = new FeedSite("My feed", url).getLinkSnippetListPage();

		assertEquals("科技新闻", page.getTitle());
		assertEquals(url, page.getOriginalUrl());
		assertEquals(2, page.getSnippetCount());
		FeedItem one = (FeedItem) page.getSnippet(0);
		assertEquals("http://blog.example/1", one.getUrl());
		assertEquals("Post one", one.getTitle());
		assertEquals("Short text", one.getSummary());
		assertEquals("<p>Full text</p>", one.getDescriotion());
		assertEquals(MARCH_1_0830_UTC, one.getUpdateTime());
		assertNull(one.getGoogleEntryID()); // a guid is no Google Reader entry id
		assertEquals("My feed", one.getSiteName());
		assertEquals("Second", ((FeedItem) page.getSnippet(1)).getDescriotion());
	}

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
		assertEquals(MARCH_1_0830_UTC, one.getUpdateTime());
	}

	@Test
	public void getDataKeepsCachedBytesWhenServerSays304() throws Exception {
		SuperCacheManager scm = new SuperCacheManager();
		assertTrue(scm.configure(0, 1 << 20, tmp.getRoot().getPath()));
		Registry.put("SuperCacheManager", scm);
		try {
			WebClient client = new WebClient();
			long keep = System.currentTimeMillis() + 3600 * 1000;
			client.getData(base + "/page", false, false, 5, keep);
			SuperCacheEntry again = client.getData(base + "/page", false, false, 5, keep);
			assertEquals(1, notModified.get());
			assertEquals("hello", new String(again.data, StandardCharsets.UTF_8));
			assertEquals("\"v1\"", again.serverVersion);
		} finally {
			Registry.remove("SuperCacheManager");
		}
	}
}
