package com.i9i8.nanopage;

import android.webkit.WebSettings;

import com.dorterix.nanopage.engine.Locale;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared constants. Preference file names and keys are stored on the device along with their
 * values, so renaming one leaves anything saved under the old string unread.
 */
public class Constants {
	public static final String DEFAULT_SKIN = "default";

	public static final String BLACK_SKIN  = "black";

	public static final String PINK_SKIN = "pink";

	public static final String RED_SKIN = "red";

	/**
	 * Used as the private file name that CustomActivity's skin loader opens; the file's contents
	 * become PreferencesStore.themeNightCSS.
	 */
	public static final String THEME_BLACK_CSS_FILE = "nightmode";

	public static final int PREFS_ALL = 0;

	public static final int PREFS_HEADLINES = 1;

	public static final int PREFS_ARTICLE = 2;
	
	//存放CustomActivity中设置的公共数据
	public static final String CONFIG_PREFS_NAME = "nanopage_config";
	
	// Indicate the version of this app.
	public static final String CONFIG_LAST_VERSION_KEY = "last_version";
	
	// Indicate if this is a fresh install.
	public static final String FAV_IS_FRESH_INSTALL_KEY = "_is_fresh_install";
	
	//Last time downloaded the config from server.
	public static final String CONFIG_VERSION_UPDATE_TIMESTAMP_KEY = "version_update_timestamp";
	
	//Last time checked available version from our server.
	public static final String CONFIG_VERSION_CHECK_TIMESTAMP_KEY = "version_check_timestamp";
	
	public static final String CONFIG_SITES_UPDATE_TIMESTAMP_KEY = "sites_update_timestamp";

	public static final String CONFIG_SKINS_KEY = "skins";
	public static final String CONFIG_SKINS_VERSION_KEY = "skins_version";
	
	// If it should be show full screen
	public static final String CONFIG_FULLSCREEN_KEY = "is_fullscreen";
	
	// If should use black theme
	public static final String CONFIG_THEME_KEY = "black_theme";
	
	// If should show headline's thumbnails
	public static final String CONFIG_SHOW_THUMBNAILS_KEY = "show_thumbnails";
	
	// If should show guestures introduction
	public static final String CONFIG_SHOW_GUESTURES_KEY = "show_guestrues";
	
	// Web font size
	public static final String CONFIG_WEB_FONT_SIZE_KEY = "web_font_size";

    public static final String CONFIG_SCREEN_ORIENTATION_LOCK = "screen_orientation_lock";

    // WakeLock
	public static final String CONFIG_WAKELOCK_KEY = "wakelock";
	
	// Use Volume Keys to go thought the pages
	public static final String CONFIG_VOLUME_PAGE_KEY = "volume_page";
	
	public static final String CONFIG_ENABLE_DBCLICK_FULLSCREEN_KEY = "enable_dbclick_fullscreen";
	
	public static final String CONFIG_ENABLE_FLIP_TURN_PAGE = "enable_flip_turn_page";

    //是否向左向右点击翻页，向左，向右代表上一页下一页
    public static final String CONFIG_ENABLE_TRACE_BALL_TURN_PAGE = "enable_trace_ball_turn_page";

	public static final String CONFIG_ENABLE_SUPERPREFETCH = "enable_super_prefetch";
	
	public static final String CONFIG_ENABLE_TRAFFIC_COUNTER_KEY = "enable_traffic_counter";
	
	// Allow webke support zoom or not
	public static final String CONFIG_SUPPORT_ZOOM_KEY = "support_zoom";
	
	// Widget refresh interval
	public static final String CONFIG_WIDGET_UPDATE_PERIOD_KEY = "widget_update_period";
	
	// Widget auto rotate interval
	public static final String CONFIG_WIDGET_AUTO_ROTATE_KEY = "widget_auto_rotate";
	
	// If is necessary to create widget service
	public static final String CONFIG_IS_WIDGET_SERVICE_NEEDED_KEY = "is_widget_service_needed";
	
	// If use install shortcut function
	public static final String CONFIG_INSTALL_SHORTCUT_KEY = "install_shortcut";
	
	// If show long press menu
	public static final String CONFIG_LONG_PRESS_MENU = "long_press_menu";
	
	// Widget's Alpha
	public static final String CONFIG_WIDGET_ALPHA_KEY =  "widget_alpha";
	
	public static final String CONFIG_WIDGET_SKINS_KEY = "widget_skins";
	
	public static final String CONFIG_WIDGET_SITE_KEY = "widget_site";
	
	// Use Prefetch count
	public static final String CONFIG_PREFETCH_COUNT = "prefetch_count";
	
	// Download thread limit
	public static final String CONFIG_DOWNLOAD_THREAD_LIMIT_KEY = "download_thread_limit";
	
	// Should load images
	public static final String CONFIG_LOAD_IMAGES_KEY = "load_images";
	
	// Should show clear cache dialog.
	public static final String CONFIG_SHOW_CLEAR_CACHE_DLG_KEY = "show_clear_cache_dlg";
	
	public static final String CONFIG_CLEAR_CACHE_KEY = "clear_cache";
	
	// Should show change log of this app version
	public static final String CONFIG_SHOULD_SHOW_CHANGELOG_KEY = "should_show_change_log";
	
	/**
	 * A static final boolean is a compile-time constant and is copied into every class that reads
	 * it, so changing it needs those classes recompiled too.
	 */
	public static final boolean ENABLE_CHANGE_LOG_FLAG = true;
	
	// Prefered locale
	public static final String CONFIG_PREFER_LOCALE_KEY = "prefer_locale";
	
	/**
	 * A preference file separate from CONFIG_PREFS_NAME; the same key in two files names two
	 * independent values.
	 */
	public static final String CACHE_PREFS_NAME = "nanopage_cache";
	
	public static final String CACHE_WIDGET_SITE_PAGE_KEY = "widget_site_page";
	
	public static final String CACHE_WIDGET_SITE_ID_KEY = "widget_site_id";
	
	public static final String CACHE_WIDGET_SITE_NAME_KEY = "widget_site_name";
	
	public static final String CACHE_WIDGET_SMALL_INDEX_KEY = "widget_small_index";
	
	public static final String CATEGORY_EXPANDED_PREFS_NAME = "nanopage_expanded_category";
	public static final String CATEGORY_EXPANDED_PREFS_KEY = "expanded_category";
	
	/**
	 * Kept in the same order as the FONT_SIZE_* values 0 to 4, so FONT_SIZE_NORMAL = 2 sits at
	 * TextSize.NORMAL; reordering either side breaks that pairing.
	 */
	public static final WebSettings.TextSize[] webTextSizes = { 
		WebSettings.TextSize.SMALLEST,
		WebSettings.TextSize.SMALLER,
		WebSettings.TextSize.NORMAL, 
		WebSettings.TextSize.LARGER, 
		WebSettings.TextSize.LARGEST 
	};
	
	// Total Event Count
	public static final String CONFIG_TOTAL_EVENT_COUNT_KEY = "total_event_count";
	
	//Submit Data failed count
	public static final String CONFIG_SUBMIT_DATA_FAILED_COUNT_KEY = "submit_data_failed_count";
	
	//Data Submited Size
	public static final String CONFIG_DATA_SUBMITED_SIZE_KEY = "data_submited_size";
	
	//Last Submit Time
	public static final String CONFIG_LAST_SUBMIT_TIME_KEY = "last_submit_time";
	
	// Headline sort method(desc or asc)
	public static final String CONFIG_HEADLINE_SORT_METHOD_KEY = "headline_sort_method";
	
	public static final int THEME_LIGHT = 0;
	
	public static final int THEME_BLACK = 1;
	
	public static final String CONFIG_ENGINE_NAME = "nanopage_engine_config";
	
	public static final String CONFIG_RENAMEED_DIR = "nanopage_renameed_dir";
	
	public static final String CONFIG_LAST_SPEED_TIME_KEY = "last_speed_test";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product is computed in int before widening to long,
	 * which stays exact only up to Integer.MAX_VALUE ms, about 24.8 days.
	 */
	public static final long SPEED_TEST_TIME_INTERVAL = 24 * 60 * 60 * 1000; // 1 day
	
	public static final String CONFIG_STOCK_DATA_VERSION_DEFAULT_VALUE = "";
	
	public static final String CONFIG_STOCK_DATA_VERSION = "stock_data_version";
	
	public static final String CONFIG_LAST_CLEAN_CACHE_TIME_KEY = "last_clean_cache_time";
	
	public static final String IMEI = "imei";
	
	// UI
	
	public static final String pageKeyPrefix = "page://";
	
	public static final String siteKeyPrefix = "snippet://";
	
	public static final String sitesPageKey = pageKeyPrefix + "sites";
	
	public static final String offlineSitesPageKey = pageKeyPrefix + "offline_sites";
	
	public static final String imageSnippetListPageKey = pageKeyPrefix + "images";

	public static final String updateVersionInfoKey = "download://apk";
	
	public static final String pageHeadlinePrefix = "hl://";
	
	public static final String widgetPageKey = pageKeyPrefix + "widget";

	// Engine

	public static final int FONT_SIZE_SMALLEST = 0;

	public static final int FONT_SIZE_SMALLER = 1;
	
	public static final int FONT_SIZE_NORMAL = 2;
	
	public static final int FONT_SIZE_LARGER = 3;
	
	/**
	 * FONT_SIZE_LARGEST = 4 is the last valid index into webTextSizes.
	 */
	public static final int FONT_SIZE_LARGEST = 4;

	public static final String FAV_PREFS_NAME = "nanopage_fav";
	
	public static final String FAV_PREFS_VERSION_KEY = "fav_version";
	
	/** 当添加 最近访问的站点 内容页的时候 修改此处数字，以便原配置自动清除 */
	public static final int FAV_PREFS_VERSION = 2;

	public static final String FAV_NEED_UPLOAD_KEY = "need_upload";

	public static final String WHICH_PREFS_NAME = "which";
	
	// Constant limits
	// RSS should not be updated more than once every hour for a site
	public static final int RSS_UPDATE_MIN_INTERVAL = 1000 * 60 * 60;
	
	public static final int MAX_FAV_ARTICLE_SIZE = 100;
	
	public static final int MAX_VISITE_RECORD_COUNT = 1000;

	// Offline time interval
	public static final long UPDATE_TIME_INTERVAL = 5 * 24 * 60 * 60 * 1000; // 5 days
	
	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 ms, also computed in int; an interval of several weeks
	 * written this way would need a long operand such as 1000L.
	 */
	public static final long PREFETCH_JOBS_INTERVAL = 4 * 60 * 60 * 1000; // 4 hours
	
	public static final int PREFETCH_JOBS_PER_ROUND = 50;
	
	/**
	 * Same value as SPEED_TEST_TIME_INTERVAL, 86,400,000 ms.
	 */
	public static final long VERSION_CHECK_TIME_INTERVAL = 24 * 60 * 60 * 1000; // 1 day

	// Internationalization
	public static final List<Locale> supportedLocales = new ArrayList<Locale>();
	static {
		// Entries keep this insertion order; each pairs a language tag with the language's own
		// name for itself.
		supportedLocales.add(new Locale("zh-CN", "中文(简体)"));
		supportedLocales.add(new Locale("zh-TW", "中文(繁體)"));
		supportedLocales.add(new Locale("en-US", "English"));
		supportedLocales.add(new Locale("es-ES", "Español"));
	}

	//Scroll states
	public static final int SCROLLSTATE_FORWARD = 1;

	public static final int SCROLLSTATE_BACKWARD = 2;

	/**
	 * Broadcast action strings. Sender and receiver must use the identical string, so changing a
	 * value stops delivery to filters registered with the old one.
	 */
	public static final String INTENT_ACTION_MY_STOCK_LIST_CHANGED = "com.i9i8.nanopage.my_stock_list.changed";
	
	public static final String INTENT_ACTION_WEIBO_ACCOUNT_CHANGED = "com.i9i8.nanopage.weibo_account.changed";
	public static final String INTENT_ACTION_WEIBO_PUBLISH_SUCCESS = "com.i9i8.nanopage.weibo.publish.success";
	public static final String INTENT_ACTION_WEIBO_PUBLISH_FAILED = "com.i9i8.nanopage.weibo.publish.fail";
	public static final String INTENT_ACTION_WEIBO_COMMENT_SUCCESS = "com.i9i8.nanopage.weibo.comment.success";
	public static final String INTENT_ACTION_WEIBO_COMMENT_FAILED = "com.i9i8.nanopage.weibo.comment.fail";
	
	public static final String MY_STOCK_SITE_ID = "sc://mystocks";
	//as sina weibo 
	public static final String MY_WEIBO_SITE_ID = "weibo://myweibo";
	
	public static final int MENU_VIEW_OFFLINE_ISSUE = 1;
	/** 拍摄的照片 最大字符个数 */
	public static final int MAX_CHAR_COUNT_TO_SHOW_PHOTO = 50;
	/** 每次向服务器提交数据的时间间隔，单位毫秒 */
	public static final long CLIENT_DATA_SUBMIT_TIME_INTERVAL = 3600000;
	/** 积累多少次事件后强迫提交数据到服务器 */
	public static final int FORCE_SUBMIT_EVENT_COUNT = 10;
	/** NanoPage站点存根类型 */
	public static final int SITE_TYPE_NAOPAGE = 1;
	/** FEED站点存根类型 */
	public static final int SITE_TYPE_FEED = 0;
	
	/** 站点最多个数 */
	public static final int MAX_SITE_COUNT = 60;
	
	/** 手表数据 */
	public static final String watchDataFile = "data.db";
	/** 传输到手表 第1批总属性 的最大阈值，单位字节 */
	public static final int WATCH_DATA_FIRST_BATCH_TOTAL_SIZE = 10 * 1024;
	/** 每批次传输到手表 属性 的最大阈值，单位字节 */
	public static final int WATCH_DATA_MAX_SIZE = 5 * 1024;
	/** 第1批传输到手表 属性 的最大阈值，单位字节 */
	public static final int WATCH_DATA_START_BATCH_MAX_SIZE = 1 * 1024;

	/** 首页 */
	public static final int TIMELINE_HOME = 1;
	/** 提及 */
	public static final int TIMELINE_MENTIONS = 2;
	
	/**
	 * Test mode is kept in its own preference file, apart from CONFIG_PREFS_NAME.
	 */
	public static final String TEST_MODE_PREFS_NAME = "test_mode";
	
	public static final String TEST_MODE_PREFS_KEY = "is_test_mode";

    public static final String CONFIG_DOWNLOAD_BY_WIFI_KEY = "download_by_wifi";
    public static final String CONFIG_DOWNLOAD_BY_MOBILE_KEY = "download_by_mobile";
    /** 是否启动定时下载任务 下载内容 */
    public static final String CONFIG_DOWNLOAD_ON_TIMER_KEY = "download_on_timer";
    /** 下载任务运行间隔时间 */
    public static final String CONFIG_DOWNLOAD_TIMER_KEY = "download_timer";
    /** 下载页面数量 */
    public static final String CONFIG_DOWNLOAD_PAGE_COUNT_KEY = "download_page_count";
    public static final String CONFIG_DOWNLOAD_IMAGES_KEY = "download_images";
    public static final String CONFIG_WEIBO_MUTE_IS_FIRST_TIME_KEY = "weibo_mute_is_first_time";

    //SinaV3 微博授权相关数据
    public static final String CONFIG_WEIBO_USER_ID_KEY = "weibo_user_id";
    public static final String CONFIG_WEIBO_USER_NAME_KEY = "weibo_user_name";
    public static final String CONFIG_WEIBO_ACCESS_TOKEN_KEY = "weibo_access_token";
    public static final String CONFIG_WEIBO_ACCESS_TOKEN_SECRET_KEY = "weibo_access_token_secret";

    //最近一次微博使用时间
    public static final String CONFIG_WEIBO_LAST_USE_TIME_KEY = "weibo_last_use_time";
    //最近连续使用微博的天数
    public static final String CONFIG_WEIBO_CONTINUOUS_DAYS_COUNT_KEY = "weibo_continuous_use_days_count";
    //最多保存微博个数
    public static final int MAX_WEIBO_IN_DB = 300;
    //每次从网络获取n条微博
    public static final int WEIBO_EVERYTIME_GET_NUM = 20;
    //默认show n条微博在listview上
    public static final int WEIBO_SHOW_ITEMS_COUNT = 20;
    //最大show n条微博在listview上
    public static final int WEIBO_MAX_IN_LISTVIEW = 200;
    //微博图片缓存个数
    public static final int WEIBO_PHOTO_MEMORY_CACHE_SIZE = 60;
    //每次从网络从获取 微博图片最大个数
    public static final int WEIBO_PHOTO_FETCH_SIZE = 20;
    /** 开启静音功能的消息和或评论数参考值 */
    public static final int WEIBO_ENABLE_MUTE_FOLLOWER_COUNT = 9978;

    //开启推荐微博的提示
    public static final int WEIBO_SHOW_RECOMMEND_TIP_THRESHOLD = 3;
    //隐藏关注信息
    public static final String CONFIG_WEIBO_HIDE_ME_KEY = "weibo_hide_me";
    //开启关闭推荐
    public static final String CONFIG_WEIBO_HIDE_RECOMMEND_KEY = "weibo_hide_recommend";
    //自动加载网页链接
    public static final String CONFIG_WEIBO_AUTO_LOAD_LINK_KEY = "weibo_auto_load_link";

    /**登录用户ID*/
    public static final String CONFIG_WEIBO_LOGIN_USER_ID_KEY = "weibo_login_user_id";

    //记忆输入的登录用户名和密码
    public static final String CONFIG_WEIBO_USER_PASSWORD_KEY = "weibo_login_user_password";
    /**sina weibo MoreGoodNews app home address*/
    public static final String SINA_WEIBO_MOREGOODNEWS_APP_HOME = "http://t.sina.com.cn/app/detail/6LExxe";
    /**sina weibo link content expiration time*/
    public static final long SINA_WEIBO_LINK_CONTENT_EXPIRATION_TIME = 864000000;
    /**sina weibo link content download priority.less value higher priority*/
    public static final int SINA_WEIBO_LINK_CONTENT_PRIORITY = 1;
    /**sina weibo photo download priority.less value higher priority*/
    public static final int SINA_WEIBO_PHOTO_PRIORITY = 1;
    /**sina weibo photo expiration time*/
    public static final long SINA_WEIBO_PHOTO_EXPIRATION_TIME = 864000000;
    /**SinaWeibo save cache every time interval*/
    public static final int SINA_WEIBO_SAVE_CACHE_TIME_INTERVAL = 1000 * 60 * 20; //20 mins

}
