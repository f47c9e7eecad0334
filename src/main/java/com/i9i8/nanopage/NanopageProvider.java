/*
 * Serves a SQLite database through Android's ContentProvider interface under the authority
 * com.i9i8.provider.Nanopage, covering sites, feeds, history, favourite articles, downloads, link
 * snippets, headlines, stocks, aggregations, keywords and weibo statuses, users and mutes. Each
 * call first turns its URI into an integer code with the static UriMatcher, then switches on that
 * code to pick a table, a join, or a row filter built from the numeric path segments.
 * DatabaseHelper owns the schema: it builds every table on a fresh install and brings older stored
 * versions up to version 26. Insert mostly looks up a natural key before writing, while update and
 * delete resolve their target through getTableAndWhere into one shared out-parameter object held
 * under its own lock. Every write that changes data notifies observers of the request URI.
 */
package com.i9i8.nanopage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class NanopageProvider extends ContentProvider {
    private static final String TAG = "NanopageProvider";

    private static final String DATABASE_NAME = "nanopage.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; raising it
     * makes the next open run onUpgrade with the stored value as oldVersion, so each bump needs a
     * matching case there, or the default path drops every table.
     */
    private static final int DATABASE_VERSION = 26;
    /**
     * Only referenced by DROP statements in onUpgrade; none of the create helpers builds a table
     * with this name.
     */
    private static final String ISSUE_TABLE_NAME = "issue";
    /**
     * The table is spelled visite_record; insert, query and getTableAndWhere repeat that literal
     * instead of using this constant, so a rename has to change all of them together.
     */
    private static final String VISIT_RECORD_TABLE_NAME = "visite_record";
    private static final String SITE_TABLE_NAME = "site";
    private static final String FEED_SITE_TABLE_NAME = "feed_site";
    private static final String IMAGE_RESOURCE_TABLE_NAME = "image_resource";
    private static final String HISTORY_ITEM_TABLE_NAME = "history_item";
    /**
     * Public, unlike most table names here, so other classes can refer to the table; insert, query
     * and getTableAndWhere also use it.
     */
    public static final String FAVORITE_ARTICLE_ITEM_TABLE_NAME = "fav_article_item";
    private static final String DOWNLOADING_SITE_TABLE_NAME = "downloading_site";
    private static final String LINK_SNIPPET_TABLE_NAME = "link_snippet";
    private static final String HEADLINE_ITEM_TABLE_NAME = "headline_item";
    public static final String STOCK_TABLE_NAME = "stock";
    private static final String MY_STOCK_TABLE_NAME = "my_stock";
    private static final String FAV_TABLE_NAME = "fav";
    private static final String AGGREGATION_TABLE_NAME = "aggregation";
    private static final String AGGREGATION_ITEM_TABLE_NAME = "aggregation_item";
    private static final String KEYWORD_TABLE_NAME = "keyword";
    private static final String WEIBO_STATUS_TABLE_NAME = "weibo_status";
    private static final String WEIBO_USER_TABLE_NAME = "weibo_user";
    private static final String WEIBO_MUTE_USER_TABLE_NAME = "weibo_mute_user";

    /**
     * Match codes returned by URI_MATCHER: a plain code covers a whole table, and an _ID code
     * covers one row picked by a numeric path segment. The switches in insert, query and
     * getTableAndWhere mostly test decimal or hex literals instead of these names, e.g. case 190
     * is SITE (0x0be) and case 191 is SITE_ID, so changing a value here means changing those
     * literals as well.
     */
    private static final int VISITE_RECORD = 0x0b6;
    private static final int SITE = 0x0be;
    private static final int SITE_ID = 0x0bf;
    private static final int FEED_SITE = 0x0c0;
    private static final int FEED_SITE_ID = 0x0c1;
    private static final int IMAGE_RESOURCE = 0x0c8;
    private static final int IMAGE_RESOURCE_ID = 0x0c9;
    private static final int HISTORY_ITEM = 0x0d2;
    private static final int HISTORY_ITEM_ID = 0x0d3;
    private static final int FAVORITE_ARTICLE_ITEM = 0x140;
    private static final int FAVORITE_ARTICLE_ITEM_ID = 0x141;
    private static final int DOWNLOADING_SITE = 0x0dc;
    private static final int DOWNLOADING_SITE_ID = 0x0dd;
    private static final int LINK_SNIPPET = 0x0e6;
    private static final int LINK_SNIPPET_ID = 0x0e7;
    private static final int HEADLINE_ITEM = 0x0f0;
    private static final int HEADLINE_ITEM_ID = 0x0f1;
    private static final int STOCK = 0x0fa;
    private static final int STOCK_ID = 0x0fb;
    private static final int MY_STOCK = 0x0fc;
    private static final int MY_STOCK_ID = 0x0fd;
    private static final int FAV = 0x104;
    private static final int FAV_ID = 0x105;
    private static final int AGGREGATION = 0x10e;
    private static final int AGGREGATION_ID = 0x10f;
    /**
     * Codes for aggregation/#/item and aggregation/#/item/#, where path segment 1 holds the
     * aggregation _id and segment 3 the item _id.
     */
    private static final int AGGREGATION_ID_ITEM = 0x110;
    private static final int AGGREGATION_ID_ITEM_ID = 0x111;
    private static final int KEYWORD = 0x118;
    private static final int KEYWORD_ID = 0x119;
    private static final int WEIBO_STATUS = 0x122;
    private static final int WEIBO_STATUS_ID = 0x123;
    private static final int WEIBO_USER = 0x12c;
    private static final int WEIBO_USER_ID = 0x12d;
    /**
     * The mute list has only a whole-table code; no weibo_mute_user/# pattern is registered, so a
     * per-row URI for it does not match.
     */
    private static final int WEIBO_MUTE_USER = 0x136;
    /**
     * One shared out-parameter for getTableAndWhere. Update and delete hold its monitor from the
     * moment it is filled until their database call has read it, so concurrent calls cannot see
     * each other's table or where.
     */
    static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();
    private static final UriMatcher URI_MATCHER;
    /**
     * Mutable pair filled by getTableAndWhere: the table to write and the combined WHERE text,
     * which is null when neither the URI nor the caller restricts rows.
     */
    private static final class GetTableAndWhereOutParameter {
        public String table;
        public String where;
    }
    static {
        // -1 is the code match returns when no pattern fits; each switch below sends it to its
        // default branch, which throws.
        URI_MATCHER = new UriMatcher(-1);
        // # only matches a run of digits, so for every _ID code uri.getPathSegments().get(1) is a
        // digit string, which the switches paste directly into WHERE text.
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "site", SITE);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "site/#", SITE_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "feed_site", FEED_SITE);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "feed_site/#", FEED_SITE_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "visite_record", VISITE_RECORD);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "image_resource", IMAGE_RESOURCE);//0x00C8
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "image_resource/#", IMAGE_RESOURCE_ID);//0x00C9
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "history_item", HISTORY_ITEM);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "history_item/#", HISTORY_ITEM_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "fav_article_item", FAVORITE_ARTICLE_ITEM);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "fav_article_item/#", FAVORITE_ARTICLE_ITEM_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "downloading_site", DOWNLOADING_SITE);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "downloading_site/#", DOWNLOADING_SITE_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "link_snippet", LINK_SNIPPET);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "link_snippet/#", LINK_SNIPPET_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "headline_item", HEADLINE_ITEM);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "headline_item/#", HEADLINE_ITEM_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "stock", STOCK);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "stock/#", STOCK_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "my_stock", MY_STOCK);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "my_stock/#", MY_STOCK_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "fav", FAV);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "fav/#", FAV_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "aggregation", AGGREGATION);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "aggregation/#", AGGREGATION_ID);
        // For both aggregation/5/item and aggregation/5/item/9 the aggregation id is segment 1
        // ("5"); the item id of the second form is segment 3 ("9").
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "aggregation/#/item", AGGREGATION_ID_ITEM);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "aggregation/#/item/#", AGGREGATION_ID_ITEM_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "keyword", KEYWORD);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "keyword/#", KEYWORD_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "weibo_status", WEIBO_STATUS);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "weibo_status/#", WEIBO_STATUS_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "weibo_user", WEIBO_USER);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "weibo_user/#", WEIBO_USER_ID);
        URI_MATCHER.addURI("com.i9i8.provider.Nanopage", "weibo_mute_user", WEIBO_MUTE_USER);
    }
    /**
     * Set in onCreate; update and delete throw while it is still null, whereas insert and query
     * use it without that check.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
     * below DATABASE_VERSION, each inside a transaction, so an exception thrown from either rolls
     * the whole step back and leaves the stored version unchanged.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Opening is deferred: the file is only created or upgraded on the first
         * getReadableDatabase or getWritableDatabase call.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds all 18 current tables plus their indexes on a new database; the default branch of
         * onUpgrade also calls it after dropping everything, so it must produce the complete
         * version-26 schema on its own.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createSiteTable(db);
            createVisiteRecordTable(db);
            createFeedSiteTable(db);
            createImageResourceTable(db);
            createHistoryItemTable(db);
            createFavoriteArticleItemTable(db);
            // Runs after createSiteTable, so the site table exists when the index is made; the
            // upgrade cases also call it on its own for site tables that already exist.
            createSiteTableIndex(db);
            createDownloadingSiteTable(db);
            createLinkSnippetTable(db);
            createHeadlineItemTable(db);
            createStockTable(db);
            createMyStockTable(db);
            createFavTable(db);
            createAggregationTable(db);
            createAggregationItemTable(db);
            createKeywordTable(db);
            createWeiboStatusTable(db);
            createWeiboUserTable(db);
            createWeiboMuteUserTable(db);
        }

        /**
         * Every CREATE in these helpers uses IF NOT EXISTS, so onUpgrade can call them on
         * databases where some of the tables are already present without an error; an existing
         * table keeps its old columns, because the statement is skipped rather than altered.
         */
        private void createVisiteRecordTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + VISIT_RECORD_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "article_id TEXT, is_visited INTEGER );");
            // The unique index on article_id makes the database reject a second row for the same
            // article, backing the lookup-then-insert in insert; SQLite still allows several rows
            // whose article_id is NULL.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS article_id ON visite_record(article_id);");

        }
        /**
         * The _id column comes first in this and every other table, which insert relies on when it
         * reads column 0 of a full-row lookup; the uniqueness of site_id comes from
         * createSiteTableIndex, not from this definition.
         */
        private void createSiteTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SITE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "site_id TEXT, site_name TEXT, category_name TEXT, original_url TEXT, "
                    + "logo_url TEXT, logo_local_path TEXT, visit_count INTEGER );");
        }

        private void createSiteTableIndex(SQLiteDatabase db) {
            // Creating a unique index over rows that already repeat a site_id fails, so this needs
            // distinct site_id values in the existing table; afterwards a repeated site_id makes
            // db.insert return -1.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS site_id ON site(site_id);");
        }

        /**
         * Unlike the CREATE ... IF NOT EXISTS helpers, this cannot be repeated: SQLite rejects
         * adding a column that already exists, and the table must exist, so each upgrade path may
         * call it at most once and only when site lacks visit_count.
         */
        private void addSiteVisitCountColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + SITE_TABLE_NAME + " ADD COLUMN visit_count INTEGER;");
        }

        /**
         * Same rule as addSiteVisitCountColumn, for feed_site: the table must exist and must not
         * have visit_count yet.
         */
        private void addFeedSiteVisitCountColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + FEED_SITE_TABLE_NAME + " ADD COLUMN visit_count INTEGER;");
        }

        /**
         * Same columns as site, but no index is made on site_id here, so one row per site_id rests
         * on the lookup in insert alone.
         */
        private void createFeedSiteTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FEED_SITE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "site_id TEXT, site_name TEXT, category_name TEXT, original_url TEXT, "
                    + "logo_url TEXT, logo_local_path TEXT, visit_count INTEGER );");
        }

        /**
         * resource_id is indexed as unique, giving one local_path per resource; insert returns the
         * stored row for a repeated resource_id rather than updating its local_path.
         */
        private void createImageResourceTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGE_RESOURCE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "resource_id TEXT, local_path TEXT );");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS resource_id ON image_resource(resource_id);");
        }

        private void createHistoryItemTable(SQLiteDatabase db) {
            // The column is spelled site_origianl_url, and callers must use that exact spelling in
            // ContentValues and projections; url is the key insert looks up.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY_ITEM_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, site_id TEXT, site_name TEXT, site_origianl_url TEXT, site_url TEXT, title TEXT, url TEXT );");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS url ON history_item(url);");
        }

        private void createFavoriteArticleItemTable(SQLiteDatabase db) {
            // Same columns as history_item; insert keys this table on url as well.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FAVORITE_ARTICLE_ITEM_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, site_id TEXT, site_name TEXT, site_origianl_url TEXT, site_url TEXT, title TEXT, url TEXT );");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS url ON fav_article_item(url);");
        }

        private void createDownloadingSiteTable(SQLiteDatabase db) {
            // One row per site to download, keyed on site_id in insert; headline_count, with_image
            // and status are stored as INTEGER values supplied by callers.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOADING_SITE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, site_id TEXT, headline_count INTEGER, with_image INTEGER, site_name TEXT, site_url TEXT, status INTEGER );");
            // String.format only fills in the names, giving CREATE UNIQUE INDEX IF NOT EXISTS
            // site_id ON downloading_site(site_id);.
            db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS site_id ON %s(%s);", DOWNLOADING_SITE_TABLE_NAME, "site_id"));
        }

        private void createLinkSnippetTable(SQLiteDatabase db) {
            // url is both the lookup key in insert and the join key that headline_item.snippet_url
            // points at in query; update_time and is_image are INTEGER.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + LINK_SNIPPET_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "url TEXT, title TEXT, thumbnail_url TEXT, thumbnail_local_path TEXT, summary TEXT, original_url TEXT, update_time INTEGER, is_image INTEGER );");
            db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url"));
        }

        private void createHeadlineItemTable(SQLiteDatabase db) {
            // Holds no snippet text itself: each row points at a link_snippet row through
            // snippet_url and keeps its own type, fid and position; query codes 240 and 241 join
            // the two tables.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + HEADLINE_ITEM_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, fid TEXT, snippet_url TEXT, position INTEGER );");
        }

        private void createStockTable(SQLiteDatabase db) {
            // stock_code is what my_stock.stock_id stores, since query joins my_stock.stock_id
            // against stock.stock_code rather than stock._id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + STOCK_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "stock_code TEXT, stock_name TEXT );");
            db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS stock_code ON %s(%s);", STOCK_TABLE_NAME, "stock_code"));
        }

        private void createMyStockTable(SQLiteDatabase db) {
            // stock_id holds a stock code string, not a stock._id; insert looks it up to keep one
            // row per code.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MY_STOCK_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                       + "stock_id TEXT );");
        }

        private void createFavTable(SQLiteDatabase db) {
            // No index is made here, so one row per (type, fid) pair rests on insert's lookup.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + FAV_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, fid TEXT, position INTEGER );");
        }

        private void createAggregationTable(SQLiteDatabase db) {
            // Insert adds rows here without any duplicate check, so repeated aggregation names are
            // allowed.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AGGREGATION_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "aggregation_name TEXT, aggregation_url TEXT);");
        }

        private void createAggregationItemTable(SQLiteDatabase db) {
            // Links an aggregation to a site; query joins site_id against site._id, the local row
            // id, not the site.site_id text.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AGGREGATION_ITEM_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "aggregation_id INTEGER, site_id INTEGER);");
            // The unique pair index lets a site appear once per aggregation; a repeated pair makes
            // db.insert return -1, so insert returns null.
            db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS aggregation_site ON %s(%s,%s);", AGGREGATION_ITEM_TABLE_NAME,
                    "aggregation_id", "site_id"));
        }

        private void createKeywordTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + KEYWORD_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "keyword_name TEXT, keyword_url TEXT);");
        }

        private void createWeiboStatusTable(SQLiteDatabase db) {
            // The same status_id may be stored once per timeline: the unique index below and
            // insert's lookup both key on the pair (timeline, status_id).
            db.execSQL("CREATE TABLE IF NOT EXISTS " + WEIBO_STATUS_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "timeline INTEGER, status_id INTEGER, text TEXT, created_at INTEGER, "
                    + "user_id INTEGER, thumbnail_pic_url TEXT, middle_pic_url TEXT,"
                    + "original_pic_url TEXT,is_favorited INTEGER, has_gap INTEGER,"
                    + "rt_status_id INTEGER,rt_text TEXT, rt_user_name TEXT,"
                    + "rt_thumbnail_pic_url TEXT, rt_middle_pic_url TEXT,"
                    + "rt_original_pic_url TEXT);");
            db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS weibo_status_id ON %s(%s,%s);", WEIBO_STATUS_TABLE_NAME,
                     "timeline", "status_id"));
            // Plain, non-unique indexes; user_id is the join key to weibo_user in query codes 290
            // and 291.
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS weibo_user_id ON %s(%s);", WEIBO_STATUS_TABLE_NAME,
                    "user_id"));
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS weibo_created_at ON %s(%s);", WEIBO_STATUS_TABLE_NAME,
                    "created_at"));
        }

        private void createWeiboUserTable(SQLiteDatabase db) {
            // The user_id index is not unique, so insert's lookup is what keeps one row per
            // user_id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + WEIBO_USER_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id INTEGER, name TEXT,profile_image_url TEXT, " +
                    "verified INTEGER,follower_count INTEGER,following INTEGER," +
                    "weibo_count INTEGER,favorite_count INTEGER);");
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS weibo_user_id ON %s(%s);", WEIBO_USER_TABLE_NAME,
                    "user_id"));
        }

        private void createWeiboMuteUserTable(SQLiteDatabase db) {
            // start is TEXT while duration is INTEGER; insert keeps at most one row per user_id by
            // lookup.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + WEIBO_MUTE_USER_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id INTEGER, start TEXT,duration INTEGER);");
            db.execSQL(String.format("CREATE INDEX IF NOT EXISTS weibo_mute_user_id ON %s(%s);",
                    WEIBO_MUTE_USER_TABLE_NAME, "user_id"));
        }

        /**
         * Switches on oldVersion only, and apart from the grouped labels no case falls into the
         * next, so each case must take a database from its version to the full version-26 schema
         * in one go; a new version means adding its steps to every existing case. Versions without
         * a case, such as 1, 2 and 11, go to default, which drops every table and rebuilds from
         * onCreate, losing all stored data. newVersion is only logged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            switch (oldVersion) {
            // Versions 3 and 4 share one path; since the create helpers use IF NOT EXISTS, any
            // table that is already present is kept with its current columns.
            case 3:
            case 4:
                // issue is only ever dropped; no current table takes that name.
                db.execSQL("DROP TABLE IF EXISTS " + ISSUE_TABLE_NAME);
                createSiteTable(db);
                createFeedSiteTable(db);
                createImageResourceTable(db);
                createHistoryItemTable(db);
                createFavoriteArticleItemTable(db);
                createSiteTableIndex(db);
                createDownloadingSiteTable(db);
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                break;
            // This path does not create site; it indexes site and adds its visit_count column,
            // which requires site to exist without that column. feed_site is created here with
            // visit_count in its definition, so it is not altered.
            case 5:
                createFeedSiteTable(db);
                createImageResourceTable(db);
                createHistoryItemTable(db);
                createFavoriteArticleItemTable(db);
                createSiteTableIndex(db);
                addSiteVisitCountColumn(db);
                createDownloadingSiteTable(db);
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                break;
            // From this version on, both site and feed_site are altered rather than created, so
            // each needs an existing table without visit_count; the remaining tables come from the
            // IF NOT EXISTS helpers.
            case 6:
                createImageResourceTable(db);
                createHistoryItemTable(db);
                createFavoriteArticleItemTable(db);
                createSiteTableIndex(db);
                createDownloadingSiteTable(db);
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Same as case 6 except that image_resource is left as it is.
            case 7:
                createHistoryItemTable(db);
                createFavoriteArticleItemTable(db);
                createSiteTableIndex(db);
                createDownloadingSiteTable(db);
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // The helpers here do not depend on each other, apart from the site index needing the
            // site table, so their order within the case can change freely.
            case 8:
                createSiteTableIndex(db);
                addSiteVisitCountColumn(db);
                createDownloadingSiteTable(db);
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Begins at downloading_site and ends with the two visit_count columns.
            case 9:
                createDownloadingSiteTable(db);
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Begins at link_snippet, whose helper also makes its url index.
            case 10:
                createLinkSnippetTable(db);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Requests the url index on link_snippet directly instead of calling
            // createLinkSnippetTable, so this path relies on that table already existing.
            case 12:
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url"));
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // headline_item is dropped before it is recreated, discarding its rows, so the table
            // gets the current column layout; IF NOT EXISTS alone would keep the old table
            // unchanged.
            case 13:
                db.execSQL("DROP TABLE IF EXISTS " + HEADLINE_ITEM_TABLE_NAME);
                createHeadlineItemTable(db);
                createStockTable(db);
                createMyStockTable(db);
                createFavTable(db);
                db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url"));
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Drops and rebuilds headline_item as case 13 does, but leaves the stock tables as
            // they are.
            case 14:
                db.execSQL("DROP TABLE IF EXISTS " + HEADLINE_ITEM_TABLE_NAME);
                createHeadlineItemTable(db);
                createFavTable(db);
                db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url"));
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Starts at the link_snippet url index; the headline and stock tables are left as they
            // are.
            case 15:
                db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url"));
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Creates the aggregation, keyword and weibo tables plus fav_article_item, then adds
            // both visit_count columns.
            case 16:
                createAggregationTable(db);
                createAggregationItemTable(db);
                createKeywordTable(db);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Creates the three weibo tables and fav_article_item, then adds both visit_count
            // columns.
            case 17:
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // The three weibo tables are dropped and recreated, emptying stored statuses, users
            // and mute entries, so each gets the current columns and indexes.
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                db.execSQL("DROP TABLE IF EXISTS " + WEIBO_STATUS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + WEIBO_USER_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + WEIBO_MUTE_USER_TABLE_NAME);
                createWeiboStatusTable(db);
                createWeiboUserTable(db);
                createWeiboMuteUserTable(db);
                createFavoriteArticleItemTable(db);
                addSiteVisitCountColumn(db);
                addFeedSiteVisitCountColumn(db);
                break;
            // Only the two visit_count columns are added; every table is expected to exist
            // already.
            case 25:
            	addSiteVisitCountColumn(db);
            	addFeedSiteVisitCountColumn(db);
            	break;
            // Drops all 19 table names, issue included, so that onCreate then yields exactly the
            // fresh-install schema.
            default:
                db.execSQL("DROP TABLE IF EXISTS " + ISSUE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + VISIT_RECORD_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FEED_SITE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + SITE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + IMAGE_RESOURCE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HISTORY_ITEM_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + DOWNLOADING_SITE_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + LINK_SNIPPET_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HEADLINE_ITEM_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + STOCK_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + MY_STOCK_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FAV_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + AGGREGATION_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + AGGREGATION_ITEM_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + KEYWORD_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + WEIBO_STATUS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + WEIBO_USER_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + WEIBO_MUTE_USER_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_ARTICLE_ITEM_TABLE_NAME);
                // Dropping a table in SQLite also drops its indexes, so onCreate's CREATE INDEX
                // statements rebuild them from scratch.
                onCreate(db);
                break;
            }
        }
    }

    /**
     * Only constructs the helper; the file is opened, created or upgraded later, on the first
     * database call from insert, query, update or delete. Returning true reports that the provider
     * loaded.
     */
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    // Most tables return the already stored row instead of inserting a duplicate.
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Each branch follows one pattern: look the row up by the table's natural key, return its
        // _id when exactly one row matches, insert when none does, and return null when several
        // match or the insert fails. A stored row is returned as it is; the new values are not
        // written into it. The result appends the row id to the request URI, so site plus row 7
        // gives site/7.
        int match = URI_MATCHER.match(uri);
        Uri result = null;
        long rowId = 0L;
        // Both the lookups and the inserts use this handle; SQLiteOpenHelper hands back its
        // writable connection from getReadableDatabase unless the database can only be opened
        // read-only, which is what lets db.insert work here.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // A null ContentValues becomes an empty one so getAsString returns null instead of
        // throwing; callers still need to supply the key column, since Android rejects a null
        // value in selectionArgs.
        if (initialValues == null)
            initialValues = new ContentValues();
        switch (match) {
        // 0xb6 is VISITE_RECORD. String.valueOf turns a missing article_id into the four-letter
        // text "null", so the lookup then searches for that text rather than for a NULL column.
        case 0xb6:
        {
            String article_id = initialValues.getAsString("article_id");
            Cursor cursor = db.query("visite_record", null, "article_id=?", new String[] { String.valueOf(article_id) },
                    null, null, null);
            try {
                // A count of 1 reuses the stored row, 0 inserts, and more than one sets -1 so that
                // no URI is returned; the unique article_id index keeps the count at 0 or 1 for
                // non-null keys.
                switch (cursor.getCount()) {
                case 1:
                    cursor.moveToFirst();
                    // Column 0 is _id because the query passes a null projection, which returns
                    // the columns in CREATE TABLE order, and _id is declared first.
                    rowId = cursor.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("visite_record", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                // The finally block closes the cursor on every path, including when db.insert
                // throws.
                if (cursor != null)
                    cursor.close();
            }
            // db.insert returns -1 on failure, for instance when a unique index rejects the row,
            // and AUTOINCREMENT ids start at 1, so rowId > 0 marks a usable row.
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 190 is SITE. site_id is bound as it is, so callers must put site_id in the values.
        case 190: {
            String site_id = initialValues.getAsString("site_id");
            Cursor cursor1 = db.query("site", null, "site_id=?", new String[] { site_id }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("site", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 192 is FEED_SITE; the same flow as site, keyed on site_id.
        case 192: {
            String site_id = initialValues.getAsString("site_id");
            Cursor cursor1 = db.query("feed_site", null, "site_id=?", new String[] { site_id }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("feed_site", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 0xc8 is IMAGE_RESOURCE; inserting a known resource_id again returns the old row and
        // keeps its old local_path.
        case 0xc8:
        {
            String resource_id = initialValues.getAsString("resource_id");
            Cursor cursor1 = db.query("image_resource", null, "resource_id=?",
                    new String[] { String.valueOf(resource_id) }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("image_resource", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 210 is HISTORY_ITEM, keyed on url; inserting a url that is already stored returns the
        // old row id without changing its title or type.
        case 210: {
            String url = initialValues.getAsString("url");
            Cursor cursor1 = db.query("history_item", null, "url=?", new String[] { url }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("history_item", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 220 is DOWNLOADING_SITE, keyed on site_id; a repeated request leaves the stored status
        // untouched.
        case 220: {
            String site_id = initialValues.getAsString("site_id");
            Cursor cursor1 = db.query("downloading_site", null, "site_id=?", new String[] { site_id }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("downloading_site", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 230 is LINK_SNIPPET, keyed on url, the same value that headline_item rows reference
        // through snippet_url.
        case 230: {
            String url = initialValues.getAsString("url");
            Cursor cursor1 = db.query(LINK_SNIPPET_TABLE_NAME, null, "url=?", new String[] { url }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(LINK_SNIPPET_TABLE_NAME, null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 240 is HEADLINE_ITEM, keyed on the triple type, fid and snippet_url. getAsString turns
        // an Integer type such as 3 into "3"; SQLite applies the column's INTEGER affinity to that
        // text in the comparison, so it still matches a stored 3.
        case 240: {
            String type = initialValues.getAsString("type");
            String fid = initialValues.getAsString("fid");
            String snippetUrl = initialValues.getAsString("snippet_url");
            Cursor cursor1 = db.query(HEADLINE_ITEM_TABLE_NAME, null, "type=? AND fid=? AND snippet_url=?", new String[] {
                    type, fid, snippetUrl }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(HEADLINE_ITEM_TABLE_NAME, null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 250 is STOCK, keyed on stock_code.
        case 250: {
            String stock_code = initialValues.getAsString("stock_code");
            Cursor cursor1 = db.query(STOCK_TABLE_NAME, null, "stock_code=?", new String[] { stock_code }, null, null,
                    null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(STOCK_TABLE_NAME, null, initialValues);
                    break;

                default:
                    // Only the stock and weibo_status branches log when more than one row matches;
                    // the others return null silently.
                    Log.e(TAG, "Multiple entries in table stock for stock_code "
                            + stock_code);
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 252 is MY_STOCK; a stock code that is already in the list returns its existing my_stock
        // row.
        case 252: {
            String stock_id = initialValues.getAsString("stock_id");
            Cursor cursor1 = db.query(MY_STOCK_TABLE_NAME, null, "stock_id=?", new String[] { stock_id }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(MY_STOCK_TABLE_NAME, null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 260 is FAV, keyed on the pair type and fid; the position in the new values is ignored
        // when the pair is already stored.
        case 260: {
            String type = initialValues.getAsString("type");
            String fid = initialValues.getAsString("fid");
            Cursor cursor1 = db.query("fav", null, "type=? AND fid=?", new String[] { type, fid }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert("fav", null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 270 is AGGREGATION, the one whole-table branch with no lookup, so each call adds a new
        // row.
        case 270: {
            rowId = db.insert(AGGREGATION_TABLE_NAME, null, initialValues);
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 271 (aggregation/#) and 272 (aggregation/#/item) both add an aggregation_item row. For
        // aggregation/5/item, segment 1 is "5", so aggregation_id 5 is put into a copy of the
        // values, replacing any aggregation_id the caller passed, and the result is
        // aggregation/5/item/<row id>.
        case 271:
        case 272:
        {
            // The segment holds only digits, but a run of digits beyond the long range makes
            // parseLong throw NumberFormatException.
            Long aggregationId = Long.parseLong(uri.getPathSegments().get(1));
            ContentValues values = new ContentValues(initialValues);
            values.put("aggregation_id", aggregationId);
            // aggregation_id serves as the nullColumnHack, which only matters for empty values and
            // does not come into play because aggregation_id has just been put. A repeated
            // (aggregation_id, site_id) pair breaks the unique index, so db.insert returns -1 and
            // the method returns null.
            rowId = db.insert(AGGREGATION_ITEM_TABLE_NAME, "aggregation_id", values);
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 280 is KEYWORD, keyed on keyword_name.
        case 280: {
            String name = initialValues.getAsString("keyword_name");
            Cursor cursor1 = db.query(KEYWORD_TABLE_NAME, null, "keyword_name=?", new String[] { name }, null, null,
                    null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0: {
                    rowId = db.insert(KEYWORD_TABLE_NAME, null, initialValues);
                    break;
                }
                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 290 is WEIBO_STATUS, keyed on status_id and timeline together to match the unique index;
        // the same status in two timelines gives two rows.
        case 290: {
            String statusId = initialValues.getAsString("status_id");
            String timeline = initialValues.getAsString("timeline");
            Cursor cursor1 = db.query(WEIBO_STATUS_TABLE_NAME, null,
                    "status_id=? AND timeline=?", new String[] { statusId, timeline}, null, null,
                    null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(WEIBO_STATUS_TABLE_NAME, null, initialValues);
                    break;

                default:
                    Log.e(TAG, "Multiple entries in table weibo_status for status id  "
                            + statusId);
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 300 is WEIBO_USER; a known user_id returns the stored row without refreshing values such
        // as follower_count.
        case 300: {
            String userId = initialValues.getAsString("user_id");
            Cursor cursor1 = db.query(WEIBO_USER_TABLE_NAME, null, "user_id=?", new String[] { userId },
                    null, null,
                    null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(WEIBO_USER_TABLE_NAME, null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 310 is WEIBO_MUTE_USER; muting a user again keeps the original start and duration.
        case 310: {
            String userId = initialValues.getAsString("user_id");
            Cursor cursor1 = db.query(WEIBO_MUTE_USER_TABLE_NAME, null,
                    "user_id=?", new String[] { userId }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0:
                    rowId = db.insert(WEIBO_MUTE_USER_TABLE_NAME, null, initialValues);
                    break;

                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        // 320 is FAVORITE_ARTICLE_ITEM, keyed on url.
        case 320: {
            String url = initialValues.getAsString("url");
            Cursor cursor1 = db.query(FAVORITE_ARTICLE_ITEM_TABLE_NAME, null, "url=?", new String[] { url }, null, null, null);
            try {
                switch (cursor1.getCount()) {
                case 1:
                    cursor1.moveToFirst();
                    rowId = cursor1.getLong(0);
                    break;

                case 0: {
                    rowId = db.insert(FAVORITE_ARTICLE_ITEM_TABLE_NAME, null, initialValues);
                    break;
                }
                default:
                    rowId = -1L;
                    break;
                }
            } finally {
                if (cursor1 != null)
                    cursor1.close();
            }
            if (rowId > 0L)
                result = ContentUris.withAppendedId(uri, rowId);
            break;
        }
        default:
            // Every _ID code other than 271, and the -1 no-match code, end up here, so inserts go
            // to collection URIs only.
            throw new UnsupportedOperationException((new StringBuilder()).append("Invalid URI ").append(uri).toString());
        }
        // The notification goes out whenever a row id is returned, including when an existing row
        // was reused and nothing was written; it uses the request URI, e.g. site rather than
        // site/7.
        if (result != null)
            getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Picks the tables and a fixed WHERE for each match code and leaves the rest to
     * SQLiteQueryBuilder; the caller's projection, selection, arguments and sort order are passed
     * through, apart from the _id and user_id rewrites for joined codes.
     */
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        int table = URI_MATCHER.match(uri);
        String groupBy = null;
        // The builder keeps the appendWhere text apart from the caller's selection and joins the
        // two with AND when the query is built.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (table) {
        // Whole-table codes only set the table, so the caller's selection alone filters the rows.
        case 0xb6:
            qb.setTables("visite_record");
            break;

        case 190:
            qb.setTables("site");
            break;

        case 191:
            qb.setTables("site");
            // For site/7 the fixed clause reads _id=7, and a caller selection is combined with it
            // as (_id=7) AND (selection).
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 192:
            qb.setTables("feed_site");
            break;

        case 193:
            qb.setTables("feed_site");
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 200:
            qb.setTables("image_resource");
            break;

        case 201:
            qb.setTables("image_resource");
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 210:
            qb.setTables("history_item");
            break;

        case 211:
            qb.setTables("history_item");
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 220:
            qb.setTables("downloading_site");
            break;

        case 221:
            qb.setTables("downloading_site");
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 230:
            qb.setTables(LINK_SNIPPET_TABLE_NAME);
            break;

        case 231:
            qb.setTables(LINK_SNIPPET_TABLE_NAME);
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 240:
            // headline_item and link_snippet both have _id, so a bare _id would be ambiguous; it
            // is rewritten to the headline row's id. The caller's projection array is changed in
            // place.
            if (projectionIn != null)
                for (int i = 0; i < projectionIn.length; i++)
                    if (projectionIn[i].equals("_id"))
                        projectionIn[i] = "headline_item._id AS _id";

            // Listing both tables with a comma gives an inner join, so a headline whose
            // snippet_url has no matching link_snippet row is left out of the result.
            qb.setTables((new StringBuilder(HEADLINE_ITEM_TABLE_NAME)).append(", ").append(LINK_SNIPPET_TABLE_NAME)
                    .toString());
            qb.appendWhere((new StringBuilder(LINK_SNIPPET_TABLE_NAME)).append(".url = ").append("snippet_url").toString());
            break;

        case 241:
            if (projectionIn != null)
                for (int i = 0; i < projectionIn.length; i++)
                    if (projectionIn[i].equals("_id"))
                        projectionIn[i] = "headline_item._id AS _id";

            qb.setTables((new StringBuilder(HEADLINE_ITEM_TABLE_NAME)).append(", ").append(LINK_SNIPPET_TABLE_NAME)
                    .toString());
            // For headline_item/4 this reads link_snippet.url = snippet_url AND
            // headline_item._id=4.
            qb.appendWhere((new StringBuilder(LINK_SNIPPET_TABLE_NAME)).append(".url = ").append("snippet_url")
                    .append(" AND ").append(HEADLINE_ITEM_TABLE_NAME).append("._id=").toString()
                    + uri.getPathSegments().get(1));
            break;

        case 250:
            qb.setTables(STOCK_TABLE_NAME);
            break;

        case 251:
            qb.setTables(STOCK_TABLE_NAME);
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 252:
            // Joins each my_stock entry with its stock row by code, taking _id from my_stock so
            // the ids match the my_stock URIs that update and delete accept.
            if (projectionIn != null)
                for (int i = 0; i < projectionIn.length; i++)
                    if (projectionIn[i].equals("_id"))
                        projectionIn[i] = "my_stock._id AS _id";

            qb.setTables((new StringBuilder(STOCK_TABLE_NAME)).append(", ").append(MY_STOCK_TABLE_NAME).toString());
            // The join condition is my_stock.stock_id = stock.stock_code; an entry whose code is
            // missing from stock is not returned.
            qb.appendWhere((new StringBuilder(MY_STOCK_TABLE_NAME)).append(".stock_id = ").append(STOCK_TABLE_NAME)
                    .append(".stock_code").toString());
            break;

        case 253:
            if (projectionIn != null)
                for (int i = 0; i < projectionIn.length; i++)
                    if (projectionIn[i].equals("_id"))
                        projectionIn[i] = "my_stock._id AS _id";

            qb.setTables((new StringBuilder(STOCK_TABLE_NAME)).append(", ").append(MY_STOCK_TABLE_NAME).toString());
            // For my_stock/3 this reads my_stock.stock_id = stock.stock_code AND my_stock._id = 3.
            qb.appendWhere((new StringBuilder(MY_STOCK_TABLE_NAME)).append(".stock_id = ").append(STOCK_TABLE_NAME)
                    .append(".stock_code").append(" AND ").append(MY_STOCK_TABLE_NAME).append("._id").append(" = ")
                    .append(uri.getPathSegments().get(1)).toString());
            break;

        case 260:
            qb.setTables("fav");
            break;

        case 261:
            qb.setTables("fav");
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 270:
            qb.setTables(AGGREGATION_TABLE_NAME);
            break;

        case 271:
            qb.setTables(AGGREGATION_TABLE_NAME);
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case 272:
            // Lists the sites of one aggregation by joining aggregation_item to site on site._id;
            // _id is taken from aggregation_item, matching the item id used in
            // aggregation/#/item/# URIs.
            if (projectionIn != null) {
                for (int i = 0; i < projectionIn.length; i++) {
                    if (projectionIn[i].equals("_id")) {
                        projectionIn[i] = (new StringBuilder(AGGREGATION_ITEM_TABLE_NAME)).append("._id AS _id")
                                .toString();
                    }
                }

            }
            qb.setTables((new StringBuilder(AGGREGATION_ITEM_TABLE_NAME)).append(",").append("site").toString());
            // For aggregation/5/item this formats to site._id = aggregation_item.site_id AND
            // aggregation_id = 5; aggregation_id needs no table prefix because only
            // aggregation_item has that column.
            qb.appendWhere(String.format("%s._id = %s.%s AND %s = %s", new Object[] { "site", AGGREGATION_ITEM_TABLE_NAME,
                    "site_id", "aggregation_id", uri.getPathSegments().get(1) }));
            break;

        case 273:
            if (projectionIn != null) {
                for (int i = 0; i < projectionIn.length; i++) {
                    if (projectionIn[i].equals("_id")) {
                        projectionIn[i] = (new StringBuilder(AGGREGATION_ITEM_TABLE_NAME)).append("._id AS _id")
                                .toString();
                    }
                }

            }
            qb.setTables((new StringBuilder(AGGREGATION_ITEM_TABLE_NAME)).append(",").append("site").toString());
            // The segments of aggregation/5/item/9 are aggregation, 5, item, 9, so the clause ends
            // with AND aggregation_item._id=9.
            qb.appendWhere(String.format("%s._id = %s.%s AND %s = %s AND %s._id=%s", new Object[] { "site",
                    AGGREGATION_ITEM_TABLE_NAME, "site_id", "aggregation_id", uri.getPathSegments().get(1),
                    AGGREGATION_ITEM_TABLE_NAME, uri.getPathSegments().get(3) }));
            break;

        case 280:
            qb.setTables(KEYWORD_TABLE_NAME);
            break;

        case 281:
            qb.setTables(KEYWORD_TABLE_NAME);
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        case WEIBO_STATUS:
            // Statuses are joined with their author row; _id and user_id exist in both tables, so
            // each is rewritten to the weibo_status column. A status whose user_id has no
            // weibo_user row is not returned.
            if (projectionIn != null) {
                for (int i = 0; i < projectionIn.length; i++) {
                    if (projectionIn[i].equals("_id")) {
                        projectionIn[i] = (new StringBuilder(WEIBO_STATUS_TABLE_NAME)).append("._id AS _id")
                                .toString();
                    }
                    if (projectionIn[i].equals("user_id")) {
                        projectionIn[i] = (new StringBuilder(WEIBO_STATUS_TABLE_NAME)).append(".user_id AS user_id")
                                .toString();
                    }
                }

            }
            qb.setTables((new StringBuilder(WEIBO_STATUS_TABLE_NAME)).append(",").append(WEIBO_USER_TABLE_NAME).toString());
            qb.appendWhere(String.format("%s.%s = %s.%s", new Object[] { WEIBO_STATUS_TABLE_NAME, "user_id", WEIBO_USER_TABLE_NAME, "user_id"}));
            break;

        case WEIBO_STATUS_ID:
            if (projectionIn != null) {
                for (int i = 0; i < projectionIn.length; i++) {
                    if (projectionIn[i].equals("_id")) {
                        projectionIn[i] = (new StringBuilder(WEIBO_STATUS_TABLE_NAME)).append("._id AS _id")
                                .toString();
                    }
                    if (projectionIn[i].equals("user_id")) {
                        projectionIn[i] = (new StringBuilder(WEIBO_STATUS_TABLE_NAME)).append(".user_id AS user_id")
                                .toString();
                    }
                }

            }
            qb.setTables((new StringBuilder(WEIBO_STATUS_TABLE_NAME)).append(",").append(WEIBO_USER_TABLE_NAME).toString());
            qb.appendWhere(String.format("%s.%s = %s.%s", new Object[] { WEIBO_STATUS_TABLE_NAME, "user_id", WEIBO_USER_TABLE_NAME, "user_id"}));
            // appendWhere adds to the same clause text, so the leading space and AND are needed;
            // for weibo_status/12 the result is weibo_status.user_id = weibo_user.user_id AND
            // weibo_status._id=12.
            qb.appendWhere((new StringBuilder(" AND ")).append(WEIBO_STATUS_TABLE_NAME).append("._id=")
                    .append(uri.getPathSegments().get(1)).toString());
            break;

        case WEIBO_USER:
            qb.setTables(WEIBO_USER_TABLE_NAME);
            break;

        case WEIBO_USER_ID:
            qb.setTables(WEIBO_USER_TABLE_NAME);
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;

        // Only the whole mute list can be queried; callers filter by user_id through selection.
        case WEIBO_MUTE_USER:
            qb.setTables(WEIBO_MUTE_USER_TABLE_NAME);
            break;

        case 320:
            qb.setTables(FAVORITE_ARTICLE_ITEM_TABLE_NAME);
            break;

        case 321:
            qb.setTables(FAVORITE_ARTICLE_ITEM_TABLE_NAME);
            qb.appendWhere((new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString());
            break;
        default:
            // Every registered code has a case above, so only URIs the matcher rejects reach this
            // throw, which is IllegalStateException here but UnsupportedOperationException in
            // insert and getTableAndWhere.
            throw new IllegalStateException((new StringBuilder("Unknown URI: ")).append(uri.toString()).toString());
        }
        // The first call on this handle also triggers creation or upgrade of the database.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sortOrder);
        // The cursor watches the request URI and its descendants, so a change notified for site/7
        // also reaches a cursor opened on site.
        if (c != null)
            c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Maps a match code to the single table that update and delete write, plus a WHERE that ANDs
     * the URI's row restriction with the caller's clause. Joined codes resolve to one table only:
     * 240 and 241 to headline_item, 252 and 253 to my_stock, 290 and 291 to weibo_status, and 272
     * and 273 to aggregation_item scoped by aggregation id. The result goes into out instead of
     * being returned.
     */
    private void getTableAndWhere(Uri uri, int match, String where, GetTableAndWhereOutParameter out) {
        // Stays null for whole-table codes, which means the URI adds no restriction.
        String whereString = null;
        switch (match) {
        case 0xb6:
            out.table = "visite_record";
            break;

        case 0xbe:
            out.table = "site";
            break;

        case 191:
            out.table = "site";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 192:
            out.table = "feed_site";
            break;

        case 193:
            out.table = "feed_site";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 0xc8:
            out.table = "image_resource";
            break;

        case 201:
            out.table = "image_resource";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 210:
            out.table = "history_item";
            break;

        case 211:
            out.table = "history_item";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 220:
            out.table = "downloading_site";
            break;

        case 221:
            out.table = "downloading_site";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 230:
            out.table = LINK_SNIPPET_TABLE_NAME;
            break;

        case 231:
            out.table = LINK_SNIPPET_TABLE_NAME;
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 240:
            out.table = HEADLINE_ITEM_TABLE_NAME;
            break;

        case 241:
            out.table = HEADLINE_ITEM_TABLE_NAME;
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 250:
            out.table = "stock";
            break;

        case 251:
            out.table = "stock";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 252:
            out.table = "my_stock";
            break;

        case 253:
            out.table = "my_stock";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 260:
            out.table = "fav";
            break;

        case 261:
            out.table = "fav";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 270:
            out.table = "aggregation";
            break;

        case 271:
            out.table = "aggregation";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 272:
            out.table = AGGREGATION_ITEM_TABLE_NAME;
            // Item codes always restrict by aggregation, so an update or delete on
            // aggregation/5/item only touches aggregation 5's items.
            whereString = (new StringBuilder("aggregation_id=")).append(uri.getPathSegments().get(1))
                    .toString();
            break;

        case 273:
            out.table = AGGREGATION_ITEM_TABLE_NAME;
            // For aggregation/5/item/9 the text is aggregation_id=5 AND _id = 9.
            whereString = (new StringBuilder("aggregation_id=")).append(uri.getPathSegments().get(1))
                    .append(" AND ").append("_id").append(" = ").append(uri.getPathSegments().get(3))
                    .toString();
            break;

        case 280:
            out.table = "keyword";
            break;

        case 281:
            out.table = "keyword";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 290:
            out.table = "weibo_status";
            break;

        case 291:
            out.table = "weibo_status";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 300:
            out.table = "weibo_user";
            break;

        case 301:
            out.table = "weibo_user";
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;

        case 310:
            out.table = "weibo_mute_user";
            break;

        case 320:
            out.table = FAVORITE_ARTICLE_ITEM_TABLE_NAME;
            break;

        case 321:
            out.table = FAVORITE_ARTICLE_ITEM_TABLE_NAME;
            whereString = (new StringBuilder("_id=")).append(uri.getPathSegments().get(1)).toString();
            break;
        // Every registered code has a branch above, so only URIs the matcher rejects reach this
        // throw.
        default:
            throw new UnsupportedOperationException((new StringBuilder("Unknown or unsupported URL: "))
                    .append(uri.toString()).toString());
        }
        // Worked cases: site/7 with where visit_count>3 gives _id=7 AND (visit_count>3); site/7
        // with no where gives _id=7; site with that where passes it unchanged; site with neither
        // leaves out.where null, so the write hits every row. The parentheses keep an OR in the
        // caller's clause from escaping the _id restriction, and an empty string counts as no
        // where.
        if (!TextUtils.isEmpty(where)) {
            if (!TextUtils.isEmpty(whereString))
                out.where = (new StringBuilder(String.valueOf(whereString))).append(" AND (").append(where).append(")")
                        .toString();
            else
                out.where = where;
        } else {
            out.where = whereString;
        }
    }

    /**
     * Resolves the table and WHERE, runs one UPDATE, and notifies only if at least one row
     * changed. whereArgs only bind to ? placeholders in the caller's where, because the URI part
     * is literal text with none.
     */
    public int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs) {
        int match = URI_MATCHER.match(uri);
        // Guards against a call made before onCreate has created the helper.
        if (mOpenHelper == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        // The lock spans both filling the shared out object and the UPDATE that reads it;
        // releasing it in between would let another update or delete overwrite table and where. As
        // a result, update and delete run one at a time.
        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, where, sGetTableAndWhereParam);
            // A null where updates every row in the table; the return is the number of rows
            // changed, 0 when none match.
            count = db.update(sGetTableAndWhereParam.table, initialValues, sGetTableAndWhereParam.where, whereArgs);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Uses the same resolution and locking as update; with a null where, every row of the resolved
     * table is deleted.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        int match = URI_MATCHER.match(uri);
        if (mOpenHelper == null) {
            throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int count;
        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, where, sGetTableAndWhereParam);

            count = db.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, whereArgs);

            // The notification is sent inside the lock and whatever the count, so a delete that
            // matched no rows still notifies observers.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * No MIME type is reported; getType returns null for every URI, registered or not.
     */
    public String getType(Uri uri) {
        return null;
    }

}
