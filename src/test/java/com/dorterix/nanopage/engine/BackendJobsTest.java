/*
 * Runs the engine's network jobs end to end against the stub backend, web store and stats host,
 * under Robolectric. Each test gets a fresh WebClient from initClient, with a HashMap property
 * store and new temporary folders for images, offline files and the super cache, so no state
 * carries over from one test to the next. The tests cover the favourite-site list, the headline
 * pages and articles behind it, feed sites from the store, cache revalidation, offline zips and
 * stats upload. backendDown switches the stub off and always switches it back on in its finally
 * block, because the other tests need it running.
 */
package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.feed.FeedItem;
import com.dorterix.nanopage.feed.FeedSite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's jobs against the stub backend, web store and stats host (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Rebuilt before every test, so the cache flags and stored properties from one test never
	 * reach another.
	 */
	private WebClient client;
	/**
	 * Kept so offlineZipUnpackedAndRead can check the download folder directly.
	 */
	private File offlineDir;

	/** As the app's Utils.initWebClientIfNecessary does it, with summaries and thumbnails on. */
	@Before
	public void initClient() throws Exception {
		// Plays the part of the app's persistent settings, but only for the life of one test.
		final HashMap<String, String> props = new HashMap<String, String>();
		offlineDir = tmp.newFolder("offline");
		client = new WebClient();
		client.setPropertyStore(new IPropertyStore() {
			public String get(String key) {
				return props.get(key);
			}

			public void put(String key, String value) {
				props.put(key, value);
			}
		});
		// The images path gets a trailing "/" here, and so does the super cache path below; the
		// offline folder is passed without one.
		client.init("robolectric", "nanopage", "secret", "2.0", "356000000000001", "official", "35", "Pixel",
				new DataFetchProfile(true, true, false, false, tmp.newFolder("images").getPath() + "/", offlineDir.getPath()));
		client.enableCache(true);
		client.enableSuperCache(tmp.newFolder("supercache").getPath() + "/");
	}

	@Test
	public void favouriteSites() throws Exception {
		// The stub serves two favourite sites, Engadget first, so the indexes below depend on that
		// order.
		List<Site> sites = client.getFavoriteSiteList("en_US");

		assertEquals(2, sites.size());
		Site engadget = sites.get(0);
		assertEquals("296", engadget.getSiteId());
		assertEquals("Engadget", engadget.getSiteName());
		assertEquals("Tech and Science", engadget.getCategory());
		assertEquals("http://www.engadget.com/", engadget.getOriginalUrl());
		assertEquals("http://www.engadget.com/logo.png", engadget.getLogoUrl());
		assertEquals("World - Yahoo!", sites.get(1).getSiteName());
	}

	@Test
	public void headlinePageWithSnippets() throws Exception {
		LinkSnippetListPage page = client.getFavoriteSiteList("en_US").get(0).getLinkSnippetListPage();

		assertEquals(3, page.getSnippetCount());
		LinkSnippet first = page.getSnippet(0);
		assertEquals("Tablet review: thin, light & fast", first.getTitle());
		assertEquals("http://www.engadget.com/2012/03/01/tablet-review.html", first.getOriginalUrl());
		assertEquals(new Date(1330590600000L), first.getUpdateTime());
		assertEquals("The new tablet is thinner than a pencil and weighs less than a book.", first.getSummary());
		// A successful download stores the thumbnail under a local name that ends in "_thumb.png".
		assertTrue(first.downloadThumbnail(null, true));
		assertTrue(first.getThumbnailLocalPath().endsWith("_thumb.png"));
		assertEquals(LinkSnippet.TYPE_ARTICLE, page.getSnippet(1).getType());
		assertEquals(LinkSnippet.TYPE_IMAGE, page.getSnippet(2).getType());
	}

	@Test
	public void articleAndGallery() throws Exception {
		// Builds the site from its id and URL alone, without fetching the favourite list first,
		// and still reaches the same headline page.
		LinkSnippetListPage page = client.makeSite("296", "Engadget", "", "http://www.engadget.com/", null, null).getLinkSnippetListPage();

		String article = page.getSnippet(0).getTargetResource().getHtmlContent();
		// parsePageTitle returns the title's raw markup, so the "&amp;" entity stays undecoded.
		assertEquals("Tablet review: thin, light &amp; fast", PageParseHelper.parsePageTitle(article));
		// In the delivered article, image addresses are carried in an osrc attribute.
		assertTrue(article.contains("osrc=\"http://www.engadget.com/img/tablet.png\""));
		HtmlResource gallery = page.getSnippet(2).getTargetResource();
		// A snippet of TYPE_IMAGE resolves to an ImageSnippetListPage, not a plain article.
		assertTrue(gallery instanceof ImageSnippetListPage);
		assertEquals(2, ((ImageSnippetListPage) gallery).getSnippetCount());
		assertEquals("http://www.engadget.com/img/floor2.jpg", ((ImageSnippetListPage) gallery).getSnippet(1).getOriginalUrl());
	}

	@Test
	public void feedSiteFromWebStore() throws Exception {
		FeedSite feed = null;
		// The store's list mixes plain sites and feeds; the loop keeps the FeedSite whose name
		// matches.
		for (Site s : client.getSiteList("en-US")) {
			feed = s instanceof FeedSite && s.getSiteName().equals("Engadget Feed") ? (FeedSite) s : feed;
		}

		LinkSnippetListPage page = feed.getLinkSnippetListPage();
		assertEquals(2, page.getSnippetCount());
		assertEquals("New phone launches next week", page.getSnippet(0).getTitle());
		assertEquals("http://www.engadget.com/2012/03/01/tablet-review.html", page.getSnippet(1).getUrl());

		// a plain RSS item's guid is no Google Reader entry id
		FeedItem summit = (FeedItem) new FeedSite("World", "http://rss.news.yahoo.com/rss/world").getLinkSnippetListPage().getSnippet(0);
		assertEquals("http://news.yahoo.com/world/summit.html", summit.getUrl());
		assertNull(summit.getGoogleEntryID());
	}

	@Test
	public void revalidatedDataKeptWhenServerSays304() throws Exception {
		String url = "http://www.engadget.com/rss.xml";
		// Allows the copy to be kept locally for one hour from now.
		long keep = System.currentTimeMillis() + 3600 * 1000;
		long expires = client.getData(url, false, false, 5, keep).serverExpireTime;
		Thread.sleep(1000); // the store sends no Expires: a second on, the copy is revalidated
		SuperCacheEntry again = client.getData(url, false, false, 5, keep);
		// A later server expiry time, together with the same feed text, shows the stored data was
		// kept and only its expiry was renewed.
		assertTrue(again.serverExpireTime > expires);
		assertTrue(new String(again.data, StandardCharsets.UTF_8).contains("New phone launches next week"));
	}

	@Test
	public void offlineZipUnpackedAndRead() throws Exception {
		Site site = client.getFavoriteSiteList("en_US").get(0);
		// Downloading an offline file unpacks it, and the zip is deleted afterwards, which the
		// next assertion checks.
		site.downloadOfflineFile(-1, true);

		assertFalse(new File(offlineDir, "296.zip").exists());
		// With the offline flag set, only the one unpacked site is listed.
		List<Site> offline = client.getSiteList("en_US", true);
		assertEquals(1, offline.size());
		assertTrue(offline.get(0).getIsOffline());
		LinkSnippetListPage page = offline.get(0).getLinkSnippetListPage();
		assertEquals(3, page.getSnippetCount());
		// Offline thumbnails point into the unpacked files, so their URLs use the file: scheme.
		assertTrue(page.getSnippet(0).getThumbnailUrl().startsWith("file:"));
		String article = page.getSnippet(0).getTargetResource().getHtmlContent();
		assertTrue(article.contains("<div class=\"articletitle\">Tablet review"));

		try {
			new Site("999", "Gone", null, null, null, null).downloadOfflineFile(-1, true);
			fail("offline file of an unknown site");
		} catch (FileNotFoundException expected) {
			// The failure message carries the request's site_id parameter, so the unknown id can
			// be traced.
			assertTrue(expected.getMessage().contains("site_id=999"));
		}
	}

	@Test
	public void statsUploadArrives() throws Exception {
		// submitStat is given a gzip-compressed, tab-separated record together with its byte
		// length.
		byte[] record = gzip("e\t20\t1330590600000\twifi\tjava.io.IOException\tstub-stat-check\n");

		assertTrue(client.submitStat(new ByteArrayInputStream(record), record.length));
		// Reading the stub's stats endpoint returns what it received: the record, plus the device
		// id passed as init's fifth argument.
		String received = read("http://localhost/stub/stats");
		assertTrue(received.contains("device_id=356000000000001"));
		assertTrue(received.contains("java.io.IOException\tstub-stat-check"));
	}

	@Test
	public void backendDown() throws Exception {
		// The site is fetched while the backend is still up; getting it after /stub/down would
		// already fail.
		Site site = client.getFavoriteSiteList("en_US").get(0);
		read("http://localhost/stub/down");
		try {
			byte[] record = gzip("x\n");
			// When the stats host cannot be reached, submitStat reports false instead of throwing.
			assertFalse(client.submitStat(new ByteArrayInputStream(record), record.length));
			site.getLinkSnippetListPage();
			fail("page without a backend");
		} catch (IOException expected) {
		} finally {
			// Switches the stub back on even if an assertion fails, so the remaining tests are not
			// left without a backend.
			read("http://localhost/stub/up");
		}
	}

	private static byte[] gzip(String s) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Try-with-resources closes the gzip stream, which writes its trailer; reading bos before
		// that would give an incomplete archive.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	private static String read(String url) throws Exception {
		// Fetches a URL and decodes the whole body as UTF-8; it also serves to switch the stub's
		// state.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
