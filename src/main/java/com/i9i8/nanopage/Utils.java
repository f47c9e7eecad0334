package com.i9i8.nanopage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.ImageSnippet;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The app's helpers. The engine's own helpers are com.dorterix.nanopage.common.Utils.
 */
public class Utils {
	private static final String APP_NAME = "nanopage";
	/** The backend only ever sees md5(deviceId + key). */
	private static final String SECRET_KEY = "YOUR_API_SECRET_KEY";
	private static final String DEFAULT_CHANNEL = "official";
	/** Source file url of an image snippet; the other keys are LinkSnippetListPage's. */
	private static final String SOURCE_URL = "surl";

	private static final String APP_DIR = Environment.getExternalStorageDirectory() + "/.nanopage/";

	public static String Weibo_UserIcon_Path = APP_DIR + "weibo/icons/";
	public static String Weibo_Thumbnail_Path = APP_DIR + "weibo/thumbnails/";
	public static String Weibo_Photo_SD_Path = APP_DIR + "weibo/photos/";

	/** The system locale, e.g. "zh_CN" or "en_US". */
	public static String sLang = java.util.Locale.getDefault().toString();

	public static volatile boolean isWebClientInited = false;

	/**
	 * Inits the shared WebClient once: identity, fetch profile, property store and caches, then
	 * the favourites. The backend is not contacted here.
	 */
	public static synchronized boolean initWebClientIfNecessary(Context context) {
		if (isWebClientInited) {
			return true;
		}
		try {
			context = context.getApplicationContext();
			sLang = java.util.Locale.getDefault().toString();
			SharedPreferences config = context.getSharedPreferences(Constants.CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
			boolean showThumbnails = config.getBoolean(Constants.CONFIG_SHOW_THUMBNAILS_KEY, false);
			// Thumbnails are fetched by the screens that show them, not while listing snippets.
			DataFetchProfile dfp = new DataFetchProfile(showThumbnails, showThumbnails, false, false,
					makeImageDir(), makeOfflineFileDir());
			WebClient client = AppRuntime.getWebClient();
			client.setPropertyStore(getShareprefencesStore(context));
			client.init(Build.PRODUCT, APP_NAME, SECRET_KEY, context.getString(R.string.app_version_name),
					getDeviceId(context, config), getChannel(context), String.valueOf(Build.VERSION.SDK_INT),
					Build.MODEL, dfp);
			client.enableCache(true);
			String superCacheDir = makeDir("supercache/");
			if (superCacheDir != null) {
				client.enableSuperCache(superCacheDir);
			} else {
				// Without a card the super cache stays unconfigured: it caches nothing.
				Registry.put("SuperCacheManager", new SuperCacheManager());
			}
			AppRuntime.getInstance().register("channel", getChannel(context));
			FavoriteManager.getInstance().init(context);
			isWebClientInited = true;
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
		}
		return isWebClientInited;
	}

	/**
	 * The second start-up phase: watch data, test mode, channel and skins, then the favourite
	 * sites from the backend. False when they cannot be had.
	 */
	public static boolean initClient(Context context) {
		context = context.getApplicationContext();
		WatchDataSaver.getInstance().init(context);
		if (WatchData.sVersionCode == null) {
			WatchData.sVersionCode = context.getString(R.string.app_version_name);
		}
		TestModeUtils.isTestMode = TestModeUtils.readTestMode(context);
		TestModeUtils.isTestModeLoaded = true;
		try {
			List<?> sites = AppRuntime.getWebClient().getFavoriteSiteList(sLang);
			AppRuntime.getInstance().register(Constants.sitesPageKey, sites);
			new RefreshSkinsThread(context).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
			return false;
		}
	}

	/**
	 * The stored "imei", else the phone's device id, else a random id; stored on first use.
	 */
	private static String getDeviceId(Context context, SharedPreferences config) {
		String id = config.getString(Constants.IMEI, null);
		if (id == null) {
			try {
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
				// no permission on newer systems
			}
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
			}
			config.edit().putString(Constants.IMEI, id).commit();
		}
		return id;
	}

	/**
	 * The distribution channel: the manifest's application meta-data "channel", or "official".
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("channel") != null) {
				return String.valueOf(info.metaData.get("channel"));
			}
		} catch (Exception e) {
			logException(e);
		}
		return DEFAULT_CHANNEL;
	}

	public static void logException(Throwable e) {
		WatchDog.saveExceptionWatchData(e);
	}

	/**
	 * Engine properties (server pick cache, Google account) kept in the "nanopage_engine_config"
	 * preferences. A null value removes the key.
	 */
	public static IPropertyStore getShareprefencesStore(Context context) {
		final SharedPreferences p = context.getSharedPreferences(Constants.CONFIG_ENGINE_NAME, Context.MODE_PRIVATE);
		return new IPropertyStore() {
			@Override
			public String get(String key) {
				return p.getString(key, null);
			}

			@Override
			public void put(String key, String value) {
				if (value == null) {
					p.edit().remove(key).commit();
				} else {
					p.edit().putString(key, value).commit();
				}
			}
		};
	}

	/**
	 * 32 lower-case hex digits of the UTF-8 bytes.
	 */
	public static String md5(String s) throws UnsupportedEncodingException {
		return com.dorterix.nanopage.common.Utils.md5(s);
	}

	public static String join(String[] parts, String separator) {
		return com.dorterix.nanopage.common.Utils.join(parts, separator);
	}

	/**
	 * Fills {0}, {1}, ... of a string resource (java.text.MessageFormat).
	 */
	public static String simpleFormat(String pattern, Object[] args) {
		return MessageFormat.format(pattern, args);
	}

	/**
	 * A directory under .nanopage/ on the external storage, made if needed, with a trailing
	 * separator; null when no storage is mounted.
	 */
	private static String makeDir(String name) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(APP_DIR + name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return dir.getPath() + File.separator;
	}

	public static String makeImageDir() {
		return makeDir("images/");
	}

	public static String makeThumbnailDir() {
		return makeDir("thumbnails/");
	}

	public static String makeOfflineFileDir() {
		return makeDir("offline/");
	}

	/**
	 * Decodes a local image file; null when it is missing or not an image.
	 */
	public static Bitmap getThumbnail(String localPath) {
		return BitmapFactory.decodeFile(localPath);
	}

	/**
	 * Downloads url into dir (the file is named by the url's md5) and decodes it. With useCache a
	 * file already there is decoded without a download. Null on failure.
	 */
	public static Bitmap getBitmapByUrl(String dir, String url, boolean useCache) {
		try {
			String path = HttpAccess.downloadFile(url, dir + md5(url), false, !useCache);
			return BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes the weibo thumbnails and photos; the user icons stay.
	 */
	public static void clearWeiboPics() {
		deleteContents(new File(Weibo_Thumbnail_Path));
		deleteContents(new File(Weibo_Photo_SD_Path));
	}

	public static void clearMemoryCache() {
		CacheManager cm = (CacheManager) Registry.get("CacheManager");
		if (cm != null) {
			cm.clear();
		}
	}

	/**
	 * Empties the app's cache directory (web view cache and the like).
	 */
	public static void trimCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteContents(f);
			}
			f.delete();
		}
	}

	/**
	 * Labels a past time relative to now with the strings ids: new, seconds, minutes, hours,
	 * yesterday, days, long ago; {0} takes the count.
	 */
	private static String relativeTime(Context context, long time, int[] ids) {
		long s = (System.currentTimeMillis() - time) / 1000;
		if (s < 10) {
			return context.getString(ids[0]);
		} else if (s < 60) {
			return simpleFormat(context.getString(ids[1]), new Object[] { s });
		} else if (s < 3600) {
			return simpleFormat(context.getString(ids[2]), new Object[] { s / 60 });
		} else if (s < 24 * 3600) {
			return simpleFormat(context.getString(ids[3]), new Object[] { s / 3600 });
		} else if (s < 48 * 3600) {
			return context.getString(ids[4]);
		} else if (s < 30 * 24 * 3600) {
			return simpleFormat(context.getString(ids[5]), new Object[] { s / (24 * 3600) });
		}
		return context.getString(ids[6]);
	}

	private static final int[] PUB_TIME = { R.string.pub_time_new, R.string.pub_time_seconds,
			R.string.pub_time_minutes, R.string.pub_time_hours, R.string.pub_time_yesterday,
			R.string.pub_time_days, R.string.pub_time_long_ago };

	private static final int[] UPDATE_TIME = { R.string.update_time_new, R.string.update_time_seconds,
			R.string.update_time_minutes, R.string.update_time_hours, R.string.update_time_yesterday,
			R.string.update_time_days, R.string.update_time_long_ago };

	/**
	 * A headline's update time for the widget; "" without a time.
	 */
	public static String beautifulDate(Context context, Date date) {
		return date == null ? "" : relativeTime(context, date.getTime(), UPDATE_TIME);
	}

	/**
	 * Publication times of headlines, one label per date ("" for null).
	 */
	public static String[] beautifulPubDateBatch(Context context, Date[] dates) {
		String[] ret = new String[dates.length];
		for (int i = 0; i < dates.length; i++) {
			ret[i] = dates[i] == null ? "" : relativeTime(context, dates[i].getTime(), PUB_TIME);
		}
		return ret;
	}

	public static String weiboBeautifulDate(Context context, long time) {
		return relativeTime(context, time, PUB_TIME);
	}

	/**
	 * Time left until a mute ends, as weibo_mute_release_time with {0} days, {1} hours, {2}
	 * minutes.
	 */
	public static String releaseTimeBeautifulDate(Context context, long ms) {
		long m = Math.max(0, ms) / 60000;
		return simpleFormat(context.getString(R.string.weibo_mute_release_time),
				new Object[] { m / (24 * 60), m / 60 % 24, m % 60 });
	}

	/**
	 * Length as Weibo counts it against its 140 limit: two ASCII characters count as one.
	 */
	public static int getCharCount(String text) {
		int halves = 0;
		for (int i = 0; i < text.length(); i++) {
			halves += text.charAt(i) < 128 ? 1 : 2;
		}
		return (halves + 1) / 2;
	}

	public static String prettyBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		} else if (bytes < 1024 * 1024) {
			return String.format("%.1f KB", bytes / 1024f);
		}
		return String.format("%.1f MB", bytes / (1024f * 1024f));
	}

	/**
	 * "9:5" gives "09:05".
	 */
	public static String formatToHHMM(String time) {
		String[] parts = time.split(":");
		return String.format("%02d:%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
	}

	public static String serializeListPage(LinkSnippetListPage page) {
		return LinkSnippetListPage.serializeListPage(page);
	}

	public static LinkSnippetListPage deserializeListPage(String json) {
		return LinkSnippetListPage.deserializeListPage(json);
	}

	/**
	 * Page url, original url, title and each snippet's urls as JSON; null for no page.
	 */
	public static String serializeImageSnippetListPage(ImageSnippetListPage page) {
		if (page == null) {
			return null;
		}
		try {
			JSONArray list = new JSONArray();
			for (ImageSnippet snippet : page.getSnippets()) {
				JSONObject item = new JSONObject();
				item.put(LinkSnippetListPage.URL, snippet.getUrl());
				item.put(LinkSnippetListPage.THUMBNAIL_URL, snippet.getThumbnailUrl());
				item.put(SOURCE_URL, snippet.getTargetResource().getSourceFileUrl());
				item.put(LinkSnippetListPage.ORIGINAL_URL, snippet.getOriginalUrl());
				list.put(item);
			}
			JSONObject json = new JSONObject();
			json.put(LinkSnippetListPage.LIST, list);
			json.put(LinkSnippetListPage.URL, page.getUrl());
			json.put(LinkSnippetListPage.ORIGINAL_URL, page.getOriginalUrl());
			json.put(LinkSnippetListPage.TITLE, page.getTitle());
			return json.toString();
		} catch (JSONException e) {
			logException(e);
			return null;
		}
	}

	public static ImageSnippetListPage deserializeImageSnippetListPage(String s) {
		if (s == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(s);
			ImageSnippetListPage page = new ImageSnippetListPage(json.optString(LinkSnippetListPage.URL), 0, "",
					json.optString(LinkSnippetListPage.TITLE), "");
			page.setOriginalUrl(json.optString(LinkSnippetListPage.ORIGINAL_URL, null));
			JSONArray list = json.getJSONArray(LinkSnippetListPage.LIST);
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				ImageSnippet snippet = new ImageSnippet(item.optString(LinkSnippetListPage.URL),
						item.optString(LinkSnippetListPage.THUMBNAIL_URL, null), item.optString(SOURCE_URL, null));
				String originalUrl = item.optString(LinkSnippetListPage.ORIGINAL_URL, null);
				if (originalUrl != null) {
					snippet.setOriginalUrl(originalUrl);
				}
				page.addSnippet(snippet);
			}
			return page;
		} catch (JSONException e) {
			logException(e);
			return null;
		}
	}

	/**
	 * The page's snippets as current headlines, in the order PreferencesStore.headlineSortMethod
	 * names.
	 */
	public static List<NanopageReaderActivity.HeadlineWithIndex> getSortedHeadlinesFromPage(LinkSnippetListPage page) {
		List<NanopageReaderActivity.HeadlineWithIndex> list = new ArrayList<NanopageReaderActivity.HeadlineWithIndex>();
		for (int i = 0; i < page.getSnippetCount(); i++) {
			list.add(new NanopageReaderActivity.HeadlineWithIndex(i,
					NanopageReaderActivity.HEADLINE_CURRENT_NEWS_ITEM_TYPE, page.getSnippet(i)));
		}
		if ("SORT_UPDATE_TIME".equals(PreferencesStore.headlineSortMethod)) {
			Collections.sort(list, NanopageReaderActivity.headlineUpdateTimeComparator);
		} else {
			Collections.sort(list, NanopageReaderActivity.headlineIndexComparator);
		}
		return list;
	}
}
