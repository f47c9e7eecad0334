/*
 * Tests the content provider through the application's ContentResolver, as the app's jobs use it.
 * They cover insert de-duplication, the joins behind the stock and timeline queries, the upgrade
 * of a hand-built version 25 database, and visit records. The visit records are written when a
 * headline is tapped and read back by a fresh VisitRecordManager.
 */
package com.i9i8.nanopage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;

import com.i9i8.provider.Nanopage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** NanopageProvider as the jobs use it, its database, and the visit records saved through it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	@Test
	public void insertKeepsOneRowPerKeyAndJoinsAsTheScreensRead() {
		ContentValues site = values("site_id", "296", "site_name", "Engadget");
		Uri row = cr.insert(Nanopage.Site.CONTENT_URI, site);
		// Inserting the same values again returns the same Uri rather than adding a row, so
		// site_id behaves as a unique key.
		assertEquals(row, cr.insert(Nanopage.Site.CONTENT_URI, site));

		// My stocks: stock joined on my_stock.stock_id = stock_code, rows carry my_stock's _id.
		cr.insert(Nanopage.Stock.CONTENT_URI, values("stock_code", "600000", "stock_name", "Pudong Bank"));
		cr.insert(Nanopage.Stock.CONTENT_URI, values("stock_code", "000001", "stock_name", "Ping An"));
		// parseId takes the numeric last segment of the returned Uri; comparing it with the
		// query's _id below shows the joined row carries my_stock's _id, not stock's.
		long mine = ContentUris.parseId(cr.insert(Nanopage.MyStock.CONTENT_URI, values("stock_id", "000001")));
		Cursor c = cr.query(Nanopage.MyStock.CONTENT_URI, new String[] { "_id", "stock_name" }, null, null, null);
		// Two stocks exist but only one is in my_stock, so the join yields one row.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(mine, c.getLong(0));
		assertEquals("Ping An", c.getString(1));
		c.close();

		// A timeline: statuses joined with their users; a status without its user is left out.
		cr.insert(Nanopage.WeiboUser.CONTENT_URI, values("user_id", "7", "name", "alice"));
		cr.insert(Nanopage.WeiboStatus.CONTENT_URI, values("timeline", "0", "status_id", "1", "user_id", "7", "text", "hi"));
		// User 8 is never inserted, so this status has no user row; the count of 1 below shows
		// that such rows are dropped.
		cr.insert(Nanopage.WeiboStatus.CONTENT_URI, values("timeline", "0", "status_id", "2", "user_id", "8", "text", "lost"));
		c = cr.query(Nanopage.WeiboStatus.CONTENT_URI, new String[] { "_id", "user_id", "name", "text" }, "timeline=0", null,
				"status_id DESC");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("alice", c.getString(2));
		assertEquals("hi", c.getString(3));
		c.close();
	}

	@Test
	public void oldDatabasesAreUpgraded() {
		// Version 25 lacked the visit counts: they are added and the rows kept.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("nanopage.db"), null);
		db.execSQL("CREATE TABLE site (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT, site_name TEXT, category_name TEXT,"
				+ " original_url TEXT, logo_url TEXT, logo_local_path TEXT)");
		db.execSQL("CREATE TABLE feed_site (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT)");
		db.execSQL("INSERT INTO site (site_id) VALUES ('296')");
		db.execSQL("INSERT INTO feed_site (site_id) VALUES ('1001')");
		// The stored user_version is the only sign of age the provider can see; it decides whether
		// the upgrade runs.
		db.setVersion(25);
		db.close();
		// update returns the number of rows changed: 1 means the visit_count column now exists and
		// the '296' row survived the upgrade.
		assertEquals(1, cr.update(Nanopage.Site.CONTENT_URI, values("visit_count", "3"), "site_id=?", new String[] { "296" }));
		// A null selection matches every feed_site row, and the only one is the '1001' row
		// inserted above.
		assertEquals(1, cr.update(Nanopage.FeedSite.CONTENT_URI, values("visit_count", "2"), null, null));
	}

	@Test
	public void readHeadlinesAreSavedAsVisits() throws Exception {
		// A new process: the manager is a singleton that outlives the test's application.
		ReflectionHelpers.setStaticField(VisitRecordManager.class, "instance", ReflectionHelpers.callConstructor(VisitRecordManager.class));
		ListView list = TestSupport.openSite(TestSupport.startWithCard(), 0);
		// Passing the row view built for position 0 acts as a tap on the first headline.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		String[] visited = new String[1];
		// The record is written off the main thread, so the query is repeated until a row appears.
		TestSupport.waitFor(() -> {
			Cursor c = cr.query(Nanopage.VisitRecord.CONTENT_URI, new String[] { "article_id" }, null, null, null);
			visited[0] = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return visited[0] != null;
		});
		// This manager starts empty and learns only from the provider, so a true isVisited proves
		// that the record was stored, not just kept in memory.
		VisitRecordManager restarted = ReflectionHelpers.callConstructor(VisitRecordManager.class);
		restarted.loadVisitRecords(cr);
		assertTrue(restarted.isVisited(((NanopageReaderActivity.HeadlineItem) list.getAdapter().getItem(0)).snippet.getUrl()));
	}

	/**
	 * Takes alternating key and value strings. For example, values("a", "1", "b", "2") puts a=1
	 * and b=2. An odd count fails at kv[i + 1].
	 */
	private static ContentValues values(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put(kv[i], kv[i + 1]);
		}
		return v;
	}
}
