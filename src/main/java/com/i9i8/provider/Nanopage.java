/*
 * Declares the contract of a content provider: one authority, a content URI per table built from a
 * shared prefix, and column-name constants per table. Each nested class implements BaseColumns, so
 * it also carries the _ID and _COUNT columns. Callers build queries from these names;
 * WriteWeiboActivity, for example, reuses WeiboStatus.RT_STATUS_ID as a bundle key.
 * ArticleItemTable is the one class without a URI, and FavoriteArticleItemTable inherits its
 * columns and adds one.
 */
package com.i9i8.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Nanopage {

	/**
	 * The provider serving these URIs must be registered under this same authority string.
	 */
	public static final String AUTHORITY = "com.i9i8.provider.Nanopage";
	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";
	
	/**
	 * Columns of the headline_item table.
	 */
	public static final class HeadlineItem implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "headline_item");
		
		public static final String FID = "fid";
		
		public static final String TYPE = "type";
		
		public static final String POSITION = "position";
		
		public static final String SNIPPET_URL = "snippet_url";
	}
	
	/**
	 * Columns of the link_snippet table; it holds both URL and ORIGINAL_URL as separate columns.
	 */
	public static final class LinkSnippet implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "link_snippet");
		
		public static final String TITLE = "title";
		
		public static final String URL = "url";
		
		public static final String ORIGINAL_URL = "original_url";
		
		public static final String SUMMARY = "summary";
		
		public static final String UPDATE_TIME = "update_time";
		
		public static final String IS_IMAGE = "is_image";
		
		public static final String THUMBNAIL_LOCAL_PATH = "thumbnail_local_path";
		
		public static final String THUMBNAIL_URL = "thumbnail_url";
	}
	
	/**
	 * Same column names as FeedSite, but it points at the site path instead of feed_site.
	 */
	public static final class Site implements BaseColumns {
		
		public static final String SITE_ID = "site_id";
		
		public static final String ORIGINAL_URL = "original_url";
		
		public static final String SITE_NAME = "site_name";
		
		public static final String CATEGORY_NAME = "category_name";
		
		public static final String LOGO_URL = "logo_url";
		
		public static final String LOGO_LOCAL_PATH = "logo_local_path";
		
		public static final String VISIT_COUNT = "visit_count";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "site");
	}
	
	/**
	 * Shares every column name with Site, so code written for one table can read the other with
	 * the same constants.
	 */
	public static final class FeedSite implements BaseColumns {
		
		public static final String SITE_ID = "site_id";
		
		public static final String ORIGINAL_URL = "original_url";
		
		public static final String SITE_NAME = "site_name";
		
		public static final String CATEGORY_NAME = "category_name";
		
		public static final String LOGO_URL = "logo_url";
		
		public static final String LOGO_LOCAL_PATH = "logo_local_path";
		
		public static final String VISIT_COUNT = "visit_count";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "feed_site");
	}
	
	/**
	 * Columns of the image_resource table.
	 */
	public static final class ImageResource implements BaseColumns {
		
		public static final String RESOURCE_ID = "resource_id";
		
		public static final String LOCAL_PATH = "local_path";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "image_resource");
	}
	
	/**
	 * Uses the same FID, TYPE and POSITION names as HeadlineItem, under the fav path.
	 */
	public static final class Fav implements BaseColumns {
		
		public static final String FID = "fid";
		
		public static final String TYPE = "type";
		
		public static final String POSITION = "position";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "fav");
	}
	
	/**
	 * The column strings carry an "aggregation_" prefix, unlike the constant names.
	 */
	public static final class Aggregation implements BaseColumns {
		
		public static final String NAME = "aggregation_name";
		
		public static final String SUMMARY = "aggregation_summary";
		
		public static final String URL = "aggregation_url";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "aggregation");
	}
	
	/**
	 * Columns of the aggregation_item table, which holds an AGGREGATION_ID and a SITE_ID.
	 */
	public static final class AggregationItem implements BaseColumns {
		
		public static final String AGGREGATION_ID = "aggregation_id";
		
		public static final String SITE_ID = "site_id";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "aggregation_item");
	}
	
	/**
	 * Column strings are prefixed with "keyword_".
	 */
	public static final class Keyword implements BaseColumns {
		
		public static final String NAME = "keyword_name";
		
		public static final String URL = "keyword_url";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "keyword");
	}
	
	/**
	 * Columns of the my_stock table, holding only a STOCK_ID.
	 */
	public static final class MyStock implements BaseColumns {
		
		public static final String STOCK_ID = "stock_id";
		
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "my_stock");
	}
	
	/**
	 * Columns of the stock table: a code and a name.
	 */
	public static final class Stock implements BaseColumns {
        
        public static final String STOCK_CODE = "stock_code";
        
        public static final String STOCK_NAME = "stock_name";
        
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "stock");
    }
	
	/**
	 * The path string here is used exactly as written when building the URI, so queries must use
	 * this constant rather than a hand-typed path.
	 */
	public static final class VisitRecord implements BaseColumns {
        
        public static final String ARTICLE_ID = "article_id";
        
        public static final String IS_VISITED = "is_visited";
        
        public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "visite_record");
    }
    
	/**
	 * Columns for cached statuses; the RT_ fields describe the reposted status. RT_STATUS_ID
	 * doubles as the intent and bundle key for the repost id in WriteWeiboActivity.
	 */
	public static final class WeiboStatus implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "weibo_status");
		public static final String CREATED_AT = "created_at";
		public static final String STATUS_ID = "status_id";
		public static final String USER_ID = "user_id";
		public static final String TEXT = "text";
		public static final String THUMBNAIL_PIC_URL = "thumbnail_pic_url";
		public static final String MIDDLE_PIC_URL = "middle_pic_url";
		public static final String ORIGINAL_PIC_URL = "original_pic_url";
		public static final String IS_FAVORITED = "is_favorited";
		public static final String RT_STATUS_ID = "rt_status_id";
		public static final String RT_TEXT = "rt_text";
		public static final String RT_USER_NAME = "rt_user_name";
		public static final String RT_ORIGINAL_PIC_URL = "rt_original_pic_url";
		public static final String RT_THUMBNAIL_PIC_URL = "rt_thumbnail_pic_url";
		public static final String RT_MIDDLE_PIC_URL = "rt_middle_pic_url";
		public static final String TIMELINE = "timeline";
		public static final String HAS_GAP = "has_gap";
	}
	
	/**
	 * Columns of the weibo_user table.
	 */
	public static final class WeiboUser implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "weibo_user");
		public static final String NAME = "name";
		public static final String USER_ID = "user_id";
		public static final String PROFILE_IMAGE_URL = "profile_image_url";
		public static final String FAVORITE_COUNT = "favorite_count";
		public static final String WEIBO_COUNT = "weibo_count";
		public static final String FOLLOWER_COUNT = "follower_count";
		public static final String FOLLOWING = "following";
		public static final String VERIFIED = "verified";
	}
	
	/**
	 * The constant names differ from their stored strings: MUTE_START_TIME is "start" and
	 * MUTE_DURATION is "duration".
	 */
	public static final class WeiboMuteUser implements BaseColumns
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "weibo_mute_user");
		public static final String USER_ID = "user_id";
		public static final String MUTE_START_TIME = "start";
		public static final String MUTE_DURATION = "duration";
	}

	/**
	 * Not final and has no CONTENT_URI, so it serves only as a column set for subclasses such as
	 * FavoriteArticleItemTable.
	 */
	public static class ArticleItemTable implements BaseColumns {
		public static final String SITE_ID = "site_id";
		public static final String URL = "url";
		/**
		 * The stored string differs from the constant name, and HistoryItemTable repeats the same
		 * string, so both must stay in step.
		 */
		public static final String SITE_ORIGINAL_URL = "site_origianl_url";
		public static final String SITE_NAME = "site_name";
		public static final String SITE_URL = "site_url";
		public static final String TITLE = "title";
		public static final String TYPE = "type";
	}

	/**
	 * Repeats ArticleItemTable's columns instead of extending it, and adds its own history_item
	 * URI.
	 */
	public static final class HistoryItemTable implements BaseColumns {
		public static final String SITE_ID = "site_id";
		public static final String URL = "url";
		public static final String SITE_ORIGINAL_URL = "site_origianl_url";
		public static final String SITE_NAME = "site_name";
		public static final String SITE_URL = "site_url";
		public static final String TITLE = "title";
		public static final String TYPE = "type";

		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "history_item");
	}
	
	/**
	 * Inherits every column of ArticleItemTable and adds only the fav_article_item URI.
	 */
	public static final class FavoriteArticleItemTable extends ArticleItemTable {

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "fav_article_item");
    }

	/**
	 * Columns of the downloading_site table; apart from the site fields, it holds STATUS, TYPE,
	 * HEADLINE_COUNT and WITH_IMAGE.
	 */
	public static final class DownloadingSite implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "downloading_site");

		// Column definitions
		public static final String SITE_ID = "site_id";
		public static final String SITE_URL = "site_url";
		public static final String SITE_NAME = "site_name";
		public static final String STATUS = "status";
		public static final String TYPE = "type";
		public static final String HEADLINE_COUNT = "headline_count";
		public static final String WITH_IMAGE = "with_image";
	}
}
