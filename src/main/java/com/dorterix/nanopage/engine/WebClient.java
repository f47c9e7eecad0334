/*
 * Client for a remote page service. init builds query fragments from device and app data and
 * registers a DataFetchProfile and the inner URL maker in the Registry. Every API URL goes through
 * MyApiUrlMaker, which first calls chooseServerIfNecessary to resolve the content, action and
 * offline roots lazily. It tries a fresh property-store cache, then a pick request to the
 * server-list URL, then the stale cache, then fixed fallback roots. Requests carry an auth header
 * built from the sign fragments, and responses are parsed by PageParseHelper or inline JSON, so
 * init must run before any request. getData adds conditional, cache-backed fetching through the
 * SuperCacheManager that enableSuperCache registers.
 */
package com.dorterix.nanopage.engine;

import com.google.api.client.escape.CharEscapers;
import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.Response;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.ImageDownloadPathNotDefinedException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.engine.exception.OfflineFileDownloadPathNotDefinedException;
import com.dorterix.nanopage.engine.exception.SetWidgetSiteFailedException;
import com.dorterix.nanopage.engine.exception.UploadFavoriteFailedException;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is instance fields set by init, but the DataFetchProfile, cache managers and proxy
 * live in static or Registry storage shared across instances.
 */
public class WebClient {

	private static final String LOG_TAG = WebClient.class.getSimpleName();
	
	/**
	 * Used only to build the fallback roots when no server or cache can be had.
	 */
	private static final String API_VERSION = "2_0";

	private static final String DEFAULT_SERVER_LIST_URL = "http://gateway.service.example/pick?version=2_0";

	private static final String STAT_SUBMIT_URL = "http://stat.service.example/c.php?version=1_0";

	/**
	 * Base of the pick request; also saved as "p" so a cached config picked from another list URL
	 * is rejected.
	 */
	private String serverListUrl = DEFAULT_SERVER_LIST_URL;
	/**
	 * Device and app name query fragment, appended to the pick URL, the fallback roots and sign();
	 * null until init.
	 */
	private String pickArgs = null;
	private ApiUrlMaker apiUrlMaker = null;
	/**
	 * Version, device id and hashed secret fragment; sent in the auth header without channel, and
	 * saved as "s" so a cache made under other credentials is rejected.
	 */
	private String signArgs = null;
	private String channel = null;
	
	private String sdkVersion = null;
	private String machineModel = null;

	/**
	 * Null until the first URL is built; chooseServerIfNecessary fills it and setServerUrl clears
	 * it.
	 */
	private ApiRootConfig apiRootConfig;
	private IPropertyStore propertyStore = null;

	/**
	 * 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week, which still fits in an int (the limit is
	 * about 2.147e9).
	 */
	private static final int configCacheExpirationTime = 7 * 24 * 3600 * 1000;

	/**
	 * Delegates to a static setter in HttpAccess, so it is not limited to this instance.
	 */
	public void switchProxy(String proxy, Integer port) {
		HttpAccess.setProxy(proxy, port);
	}

	/**
	 * Clearing the config forces re-resolution on the next URL build; the cached config is then
	 * refused because its saved "p" no longer matches.
	 */
	public void setServerUrl(String serverUrl) {
		serverListUrl = serverUrl;
		this.apiRootConfig = null;
	}

	/**
	 * Must run before any request, because the URL maker, sign fragments and channel are all null
	 * until here.
	 */
	public void init(String product, String appName, String secretKey, String appVersion,
			String deviceActualId, String channel,
			String sdkVersion, String machineModel, DataFetchProfile defaultDfp) throws ImageDownloadPathNotDefinedException {
		this.channel = channel;
		this.sdkVersion = sdkVersion;
		this.machineModel = machineModel;
		// Hashes the device id joined with the secret key, so the header carries only the MD5
		// digest and not the key itself.
		String secretHash = Utils.md5(deviceActualId + secretKey);
		this.pickArgs = new StringBuilder()
				.append("&device_name=").append(product)
				.append("&app_name=").append(appName)
				.toString();
		StringBuilder tmp = new StringBuilder()
				.append("&app_version=").append(appVersion)
				.append("&device_id=").append(deviceActualId)
				.append("&secret_key=").append(secretHash);
		// signArgs is captured before the channel is appended, so signArgs2 is exactly signArgs
		// plus "&channel=<channel>"; with channel "x", signArgs2 ends in
		// "&secret_key=<hash>&channel=x".
		this.signArgs = tmp.toString();
		tmp.append("&channel=").append(channel);
		this.signArgs2 = tmp.toString();

		setDataFetchProfile(defaultDfp);

		this.apiUrlMaker = new MyApiUrlMaker();

		Registry.put("DataFetchProfile", defaultDfp);
		Registry.put("ApiUrlMaker", this.apiUrlMaker);
	}
	
	/**
	 * Forces the user name to exactly 16 characters: a 3-character name gets the first 13
	 * characters of the padding constant, a 20-character name keeps its first 16, and null gives
	 * null.
	 */
	public String genKey(String usr_name){
		String usr_key=null;
		if(usr_name==null)
			return null;
		usr_key=usr_name;
		// pad or cut the user name to a 16 character key
		if(usr_key.length()<16){
			usr_key+="com.i9i8.nanopag".substring(0, 16-usr_key.length());
		}else if(usr_key.length()>16){
			usr_key=usr_key.substring(0, 16);
		}
		return usr_key;
		
	}
	
	/**
	 * Stores the singleton's user name as is and the password AES-encrypted with the key genKey
	 * derives from that user name; does nothing without a property store.
	 */
	public void saveGoogleUser(){
			if(propertyStore!=null){
				GoogleUser guser=GoogleUser.getInstance();
				String username=guser.username,password=guser.password;
				String usr_key=genKey(username);
				propertyStore.put("google_username", username);
				propertyStore.put("google_password",
						Utils.AESEncrypt(password,usr_key));
		}
	}
	
	/**
	 * Reverses saveGoogleUser: the key comes from the stored user name, so both must be read with
	 * the same genKey rule.
	 */
	public void initGoogleUser() {
		if(propertyStore!=null){
			GoogleUser guser=GoogleUser.getInstance();
			guser.username=propertyStore.get("google_username");
			String usr_key=genKey(guser.username);
			guser.password=Utils.AESDecrypt(propertyStore.get("google_password"),usr_key);
		}else
			Log.d("test", "propertyStore == null");
		
	}
	
	/**
	 * True only when both the user name and the password are set on the singleton.
	 */
	public boolean hasGoogleUser(){
		GoogleUser guser=GoogleUser.getInstance();
		if (guser.username != null && guser.password != null) {
			return true;
		} else
			return false;

	}
	
	public void setPropertyStore(IPropertyStore propertyStore) {
		this.propertyStore = propertyStore;
	}

	
	/**
	 * Backed by the Registry, so every caller sees the profile last set here or in init.
	 */
	public DataFetchProfile getDataFetchProfile() {
		return (DataFetchProfile) Registry.get("DataFetchProfile");
	}

	public void setDataFetchProfile(DataFetchProfile dfp) {
		Registry.put("DataFetchProfile", dfp);
	}

	/**
	 * Offline mode reads the download directory instead of calling the server.
	 */
	public List<Site> getSiteList(String locale, boolean offlineMode) throws NoServerAvailableException, EngineNotInitedException, IOException, OfflineFileDownloadPathNotDefinedException, InvalidServerResponseException {
		if (offlineMode) {
			return getOfflineSiteList(locale);
		} else {
			return getOnlineSiteList(locale);
		}
	}

	public List<Site> getSiteList(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
		return getOnlineSiteList(locale);
	}

	/**
	 * The channel goes in the query, while the auth header is built without it.
	 */
	protected List<Site> getOnlineSiteList(String locale)
			throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
		StringBuilder tmp = new StringBuilder();
		tmp.append("&action=getlink");
		tmp.append("&site_list=").append("moresites");
		tmp.append("&hl=").append(locale);
		tmp.append("&channel=").append(channel);
		String url = apiUrlMaker.makeActionRequestUrl(tmp.toString());
		Response response = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader(false));
		return PageParseHelper.parseSites(response.getContent());
	}

	/**
	 * Throws when no profile is registered or it has no offline path; otherwise scans that
	 * directory.
	 */
	protected List<Site> getOfflineSiteList(String locale) throws OfflineFileDownloadPathNotDefinedException, IOException {
		DataFetchProfile dfp = (DataFetchProfile) Registry.get("DataFetchProfile");
		if (dfp == null || dfp.getOfflineFileDownloadPath() == null) {
			throw new OfflineFileDownloadPathNotDefinedException("Offline File Download Path Not Defined");
		}
		return OfflineModeHelper.scanOfflineDownloadDir(dfp.getOfflineFileDownloadPath());
	}
	
	/**
	 * Same request as the online list except the site_list value is favorites.
	 */
	public List<Site> getFavoriteSiteList(String locale) 
			throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
		StringBuilder tmp = new StringBuilder();
		tmp.append("&action=getlink");
		tmp.append("&site_list=").append("favorites");
		tmp.append("&hl=").append(locale);
		tmp.append("&channel=").append(channel);
		String url = apiUrlMaker.makeActionRequestUrl(tmp.toString());
		Response response = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader(false));
		return PageParseHelper.parseSites(response.getContent());
	}

	/**
	 * Makes at most two pick attempts: a first failure, either bad JSON or a root not starting
	 * with "http", loops once more, and a second failure throws with the raw response text.
	 */
	protected ApiRootConfig chooseServer() throws NoServerAvailableException, IOException, EngineNotInitedException {
		ApiRootConfig config = new ApiRootConfig();
		String url = serverListUrl + pickArgs;
		int tried = 0;
		do {
			// Passes a null version and signs with the channel-bearing header, which needs init to
			// have run.
			String ret = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader(true)).getContent();
			try {
				JSONObject j = new JSONObject(ret);
				config.contentUrlRoot = j.getString("content_url_root");
				config.actionUrlRoot = j.getString("action_url_root");
				if (j.has("offline_url_root")) {
					config.offlineUrlRoot = j.getString("offline_url_root");
				} else {
					// Servers that omit the offline root reuse the action root.
					config.offlineUrlRoot = config.actionUrlRoot;
				}
				if (!(config.contentUrlRoot.startsWith("http") && config.actionUrlRoot.startsWith("http") && config.offlineUrlRoot.startsWith("http"))) {
					if (tried == 1) {
						throw new NoServerAvailableException("No Server Available, the response is " + ret);
					}
				} else {
					return config;
				}
			} catch (JSONException e) {
				if (tried == 1) {
					String msg = "No Server Available, the response is " + ret;
					throw new NoServerAvailableException(msg);
				}
			}
		} while (++tried < 2);
		throw new NoServerAvailableException("Bad Pick Result");
	}

	/**
	 * Synchronized so concurrent URL builders resolve the config once. Order: fresh cache, network
	 * pick, stale cache ignoring age and credentials, then the fallback roots. Pick failures are
	 * recorded and swallowed, and only a network result is written back to the cache.
	 */
	protected synchronized void chooseServerIfNecessary() throws NoServerAvailableException, EngineNotInitedException, IOException {
		if (apiRootConfig == null) {
			ApiRootConfig conf;
			boolean write = false;
			conf = loadConfigCache(true);
			if (conf == null) {
				try {
					conf = chooseServer();
				} catch (Exception e) {
					WatchDog.saveExceptionWatchData(e);
				}
				if (conf == null) {
					conf = loadConfigCache(false);
				} else {
					write = true;
				}
			}
			if (conf == null) {
				conf = getFallbackApiRootConfig();
			}
			apiRootConfig = conf;
			if (write) {
				saveConfigCache();
			}
		}
	}

	/**
	 * Saves the roots with the current signArgs, time in ms and server-list URL, which
	 * loadConfigCache later checks.
	 */
	protected void saveConfigCache() {
		try {
			if (propertyStore != null) {
				propertyStore.put("s", signArgs);
				propertyStore.put("cu", apiRootConfig.contentUrlRoot);
				propertyStore.put("au", apiRootConfig.actionUrlRoot);
				propertyStore.put("ou", apiRootConfig.offlineUrlRoot);
				propertyStore.put("d", String.valueOf(System.currentTimeMillis()));
				propertyStore.put("p", serverListUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
		}
	}

	/**
	 * With checkExpire it returns null when the saved sign fragment or server URL differs, or the
	 * save time is missing or older than a week; for example, a config saved 8 days ago is
	 * refused. Without checkExpire only the roots matter. Returns null without a store or when a
	 * root is missing.
	 */
	protected ApiRootConfig loadConfigCache(boolean checkExpire) {
		ApiRootConfig config = new ApiRootConfig();
		try {
			if (propertyStore != null) {
				String lastSignArg = propertyStore.get("s");
				String lastContentUrlRoot = propertyStore.get("cu");
				String lastActionUrlRoot = propertyStore.get("au");
				String lastOfflineUrlRoot = propertyStore.get("ou");
				String lastDate = propertyStore.get("d");
				String lastServerUrl = propertyStore.get("p");
				// -1 marks a missing or unparsable time, which counts as expired only when
				// checkExpire is set.
				long d = -1;
				try {
					d = Long.parseLong(lastDate);
				} catch (NumberFormatException e) {
					//ignore
				}
				if (checkExpire) {
					if (lastSignArg == null || !lastSignArg.equals(signArgs)) {
						return null;
					}
					if (-1 == d || d + configCacheExpirationTime < System.currentTimeMillis()) {
						return null;
					}
					if (lastServerUrl == null || !lastServerUrl.equals(serverListUrl)) {
						return null;
					}
				}
				config.contentUrlRoot = lastContentUrlRoot;
				config.actionUrlRoot = lastActionUrlRoot;
				// Caches written before the offline root existed fall back to the action root, as
				// chooseServer does.
				if (lastOfflineUrlRoot == null) {
					config.offlineUrlRoot = lastActionUrlRoot;
				} else {
					config.offlineUrlRoot = lastOfflineUrlRoot;
				}
				if (config.contentUrlRoot == null || config.actionUrlRoot == null || config.offlineUrlRoot == null) {
					return null;
				}
				return config;
			}
		} catch (Exception e) {
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
		}
		return null;
	}

	/**
	 * Appends the identity and sign fragments to the URL itself, which submitStat uses instead of
	 * an auth header.
	 */
	protected String sign(String original) throws EngineNotInitedException {
		if (signArgs == null || pickArgs == null) {
			throw new EngineNotInitedException("sign before init");
		}
		return original + pickArgs + signArgs;
	}

	/**
	 * Sets the global flag and adds or removes the shared CacheManager to match.
	 */
	public void enableCache(boolean enable) {
		Configuration.cacheEnabled = enable;
		if (enable) {
			Registry.put("CacheManager", new CacheManager());
		} else {
			Registry.remove("CacheManager");
		}
	}

	/**
	 * Must be called before getData, which takes this manager from the Registry.
	 */
	public void enableSuperCache(String path) {
		SuperCacheManager sm = new SuperCacheManager();
		sm.configure(0, Configuration.maxSdCacheSize, path);
		Registry.put("SuperCacheManager", sm);
	}

	/**
	 * The query carries no channel, but the header built with true does.
	 */
	public Site getWidgetSite(String locale) throws IOException, NoServerAvailableException, EngineNotInitedException, InvalidServerResponseException {
		String url = apiUrlMaker.makeActionRequestUrl("&action=getlink" + "&site_list=widget&hl=" + locale);
		Log.d("test", "widget ： "+url);
		String content = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader(true)).getContent();
		return PageParseHelper.parseWidgetPage(content);
	}

	/**
	 * Posts a form field bk_data holding the URL-encoded JSON {"widget":[ids]}. A missing info
	 * object counts as success, a nonzero info.code throws with the server message, and an
	 * unparsable reply throws with code 100.
	 */
	public void setWidgetSite(String[] siteIds) throws NoServerAvailableException, EngineNotInitedException, IOException, SetWidgetSiteFailedException {
		String url = apiUrlMaker.makeActionRequestUrl("&action=bk&do=TS");
		JSONArray sites = new JSONArray();
		for (String siteId : siteIds) {
			sites.put(siteId);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("widget", sites);
		} catch (JSONException e) {
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
		}
		String upload = json.toString();
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/x-www-form-urlencoded");
		post.addHeader(apiUrlMaker.makeAuthHeader(true));
		post.setEntity(new StringEntity("bk_data=" + URLEncoder.encode(upload, "UTF-8")));
		String retMsg = HttpAccess.http2Str(post);
		try {
			JSONObject retInfo = new JSONObject(retMsg).optJSONObject("info");
			// optJSONObject gives null when "info" is absent or not an object.
			if (retInfo != null && !retInfo.equals(JSONObject.NULL)) {
				int code = retInfo.optInt("code");
				if (code != 0) {
					throw new SetWidgetSiteFailedException(code, retInfo.optString("msg"));
				}
			}
		} catch (JSONException e) {
			throw new SetWidgetSiteFailedException(100, "Invalid server response:" + retMsg);
		}
	}

	/**
	 * Conditional fetch: on 304 it returns null and leaves skins untouched; otherwise it fills
	 * skins and returns the new ETag for the caller to pass next time.
	 */
	public String getSkins(String etag, ArrayList<Skin> skins) throws IOException, NoServerAvailableException, EngineNotInitedException {
		String url = apiUrlMaker.makeActionRequestUrl("&action=getskin");
		Response resp = HttpAccess.http2Response(url, etag, apiUrlMaker.makeAuthHeader(true));
		if (resp.getStatusCode() == 304) {//304 not modify
			return null;
		} else {
			PageParseHelper.parseSkins(resp.getContent(), skins);
			return resp.getEtag();
		}
	}

	/**
	 * Adds URL-encoded channel, SDK and model, signs the URL through the query, and streams len
	 * bytes from is as the body. IO failure returns false; other exceptions propagate.
	 */
	public boolean submitStat(InputStream is, long len) throws Exception {
		StringBuilder tmp = new StringBuilder(STAT_SUBMIT_URL);
		tmp.append("&channel=").append(URLEncoder.encode(channel, "UTF-8"));
		tmp.append("&sdk=").append(URLEncoder.encode(sdkVersion, "UTF-8"));
		tmp.append("&mmodel=").append(URLEncoder.encode(machineModel, "UTF-8"));
		String url = sign(tmp.toString());
		TrafficCounter.getInstance().addLabel(url, "监测数据", null);
		HttpPost post = new HttpPost(url);
		InputStreamEntity entity = new InputStreamEntity(is, len);
		post.setEntity(entity);
		try {
			HttpAccess.http2bytes(post);
			return true;
		} catch (IOException e) {
			//上传失败无所谓，记录一下即可
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
			return false;
		}
	}

	/**
	 * Same protocol and action URL as setWidgetSite, but the ids go under "headline" and failures
	 * raise UploadFavoriteFailedException.
	 */
	public void uploadFavorite(String[] siteIds) throws IOException, NoServerAvailableException, UploadFavoriteFailedException, EngineNotInitedException {
		String url = apiUrlMaker.makeActionRequestUrl("&action=bk&do=TS");
		JSONArray sites = new JSONArray();
		for (String siteId : siteIds) {
			sites.put(siteId);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("headline", sites);
		} catch (JSONException e) {
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
		}
		String upload = json.toString();
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/x-www-form-urlencoded");
		post.addHeader(apiUrlMaker.makeAuthHeader(true));
		post.setEntity(new StringEntity("bk_data=" + URLEncoder.encode(upload, "UTF-8")));
		String retMsg = HttpAccess.http2Str(post);
		try {
			JSONObject retInfo = new JSONObject(retMsg).optJSONObject("info");
			if (retInfo != null && !retInfo.equals(JSONObject.NULL)) {
				int code = retInfo.optInt("code");
				if (code != 0) {
					throw new UploadFavoriteFailedException(code, retInfo.optString("msg"));
				}
			}
		} catch (JSONException e) {
			throw new UploadFavoriteFailedException(100, "Invalid server response:" + retMsg);
		}
	}

	/**
	 * Expects a top-level JSON array of objects with code and name; any malformed element aborts
	 * the whole list.
	 */
	public List<Locale> getSupportedLocales() throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
		String url = apiUrlMaker.makeActionRequestUrl("&action=getlang");
		String ret = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader(true)).getContent();
		ArrayList<Locale> ret2 = new ArrayList<Locale>();
		try {
			JSONArray array = new JSONArray(ret);
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = array.getJSONObject(i);
				ret2.add(new Locale(j.getString("code"), j.getString("name")));
			}
			return ret2;
		} catch (JSONException e) {
			throw new InvalidServerResponseException("Invalid Server Response: " + ret);
		}
	}

	/**
	 * Signed with the channel header; parsing is left to PageParseHelper.
	 */
	public UpdateVersionInfo checkNewVersion(String languageCode) throws NoServerAvailableException, EngineNotInitedException, IOException {
		StringBuilder tmp = new StringBuilder();
		tmp.append("&action=").append("getlatestversion");
		tmp.append("&hl=").append(languageCode);
		String url = apiUrlMaker.makeActionRequestUrl(tmp.toString());
		Response response = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader(true));
		return PageParseHelper.parseUpdateInfo(response.getContent());
	}

	/**
	 * Fetches slideshow ads for the language with the channel header.
	 */
	public List<ImageAd> getImageAds(String localeLang) throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
		StringBuilder tmp = new StringBuilder();
		tmp.append("&action=adsslideshow");
		tmp.append("&hl=").append(localeLang);
		String url = apiUrlMaker.makeActionRequestUrl(tmp.toString());
		Response response = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader(true));
		return PageParseHelper.parseImageAds(response.getContent());
	}

	/**
	 * Routes the page URL through the content root via makePageUrl, which can trigger server
	 * selection.
	 */
	public Site makeSite(String siteId, String title, String category, String url, String logoUrl, String logoPath) throws NoServerAvailableException, EngineNotInitedException, IOException {
		Site s = new Site(siteId, title, category, null, url, logoUrl);
		s.setLogoLocalPath(logoPath);
		s.setUrl(apiUrlMaker.makePageUrl(url));
		return s;
	}

	/**
	 * Same as the longer overload with a count of 0.
	 */
	public Site makeSiteWithoutUrl(String siteId, String title, String category, String url, String logoUrl, String logoPath) throws NoServerAvailableException, EngineNotInitedException, IOException {
		return makeSiteWithoutUrl(siteId, title, category, url, logoUrl, logoPath, 0);
	}

	/**
	 * Unlike makeSite, keeps the given URL without routing it through the content root.
	 */
	public Site makeSiteWithoutUrl(String siteId, String title, String category, String url, String logoUrl, String logoPath, int count) throws NoServerAvailableException, EngineNotInitedException, IOException {
		Site s = new Site(siteId, title, category, null, url, logoUrl, count);
		s.setLogoLocalPath(logoPath);
		return s;
	}

	/**
	 * The site is resolved from the URL alone through OfflineModeHelper.
	 */
	public Site makeOfflineSite(String siteId, String title, String url) throws NoServerAvailableException, EngineNotInitedException, IOException {
		return OfflineModeHelper.getOfflineSite(url);
	}
	
	/**
	 * stockversion is required. delete_all counts by key presence, not value, and the delete and
	 * add arrays are optional. Any JSON error becomes InvalidServerResponseException with the
	 * reply text.
	 */
	public StockUpdateInfo getStockUpdateInfo(String currentVersion) throws InvalidServerResponseException, IOException, NoServerAvailableException, EngineNotInitedException {
		String url = apiUrlMaker.makeActionRequestUrl("&action=getstockcode" + "&stockversion=" + currentVersion);
		StockUpdateInfo info = new StockUpdateInfo();
		Response ret = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader(true));
		String retMsg = ret.getContent();
		try {
			JSONObject json = new JSONObject(retMsg);
			info.version = json.getString("stockversion");
			info.shouldDeleteAll = json.has("delete_all");
			JSONArray array = json.optJSONArray("delete");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					info.deleteStocks.add(array.getString(i));
				}
			}
			array = json.optJSONArray("add");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject stockJson = array.getJSONObject(i);
					info.addStocks.add(new Stock(stockJson.getString("code"), stockJson.getString("name")));
				}
			}
		} catch (JSONException e) {
			throw new InvalidServerResponseException("Invalid stock info server response:" + retMsg);
		}
		return info;
	}

	/**
	 * All three roots are the same URL ending in "&url=", so makePageUrl appends the escaped page
	 * URL straight to it.
	 */
	private ApiRootConfig getFallbackApiRootConfig() {
		ApiRootConfig conf = new ApiRootConfig();
		conf.contentUrlRoot = "http://fallback.service.example/rn.php?version=" + API_VERSION + pickArgs + "&url=";
		conf.actionUrlRoot = "http://fallback.service.example/rn.php?version=" + API_VERSION + pickArgs + "&url=";
		conf.offlineUrlRoot = "http://fallback.service.example/rn.php?version=" + API_VERSION + pickArgs + "&url=";
		return conf;
	}
	
	/**
	 * Builds the same URL getOnlineSiteList fetches, so it can be fetched elsewhere; it still
	 * triggers server selection.
	 */
	public String getOnlineSiteListUrl(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException {
		StringBuilder tmp = new StringBuilder();
		tmp.append("&action=getlink");
		tmp.append("&site_list=").append("moresites");
		tmp.append("&hl=").append(locale);
		tmp.append("&channel=").append(channel);
		return apiUrlMaker.makeActionRequestUrl(tmp.toString());
	}
	
	/**
	 * Mirrors getFavoriteSiteList's request URL.
	 */
	public String getFavoriteSiteListUrl(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException {
		StringBuilder tmp = new StringBuilder();
		tmp.append("&action=getlink");
		tmp.append("&site_list=").append("favorites");
		tmp.append("&hl=").append(locale);
		tmp.append("&channel=").append(channel);
		return apiUrlMaker.makeActionRequestUrl(tmp.toString());
	}
	
	/**
	 * Mirrors getWidgetSite's request URL.
	 */
	public String getWidgetSiteUrl(String locale) throws IOException, NoServerAvailableException, EngineNotInitedException {
		return apiUrlMaker.makeActionRequestUrl("&action=getlink" + "&site_list=widget&hl=" + locale);
	}

	public SuperCacheEntry getData(String url, boolean needSign, boolean needChannel, int priority, long expirationTime) throws IOException {
		return getData(url, needSign, needChannel, priority, expirationTime, null);
	}

	/**
	 * Entries still fresh by server expiry are returned without network. Expired entries are
	 * refetched conditionally with the stored version, and uncached URLs unconditionally. The auth
	 * header is added only when needSign is set, with the channel only if needChannel is set.
	 */
	public SuperCacheEntry getData(String url, boolean needSign, boolean needChannel, int priority, long expirationTime, HashMap<String, String> extraHeaders) throws IOException {
		String cacheKey = Utils.getCacheKey(url);
		SuperCacheManager cm = (SuperCacheManager) Registry.get("SuperCacheManager");
		Response response = null;
		SuperCacheEntry current = null;
		if (cm.isCached(cacheKey)) {
			current = cm.getCache(cacheKey);
			// Expiry is kept in seconds, so the time in ms is divided by 1000; expiry 1000 s and
			// now 1,001,000 ms gives 1001 > 1000, so it refetches.
			if (current.serverExpireTime < System.currentTimeMillis() / 1000) {
				org.apache.http.Header auth = null;
				if (needSign) {
					auth = apiUrlMaker.makeAuthHeader(needChannel);
				}
				response = HttpAccess.http2Response(url, current.serverVersion, auth);
			}
		} else {
			org.apache.http.Header auth = null;
			if (needSign) {
				auth = apiUrlMaker.makeAuthHeader(needChannel);
			}
			response = HttpAccess.http2Response(url, "", auth);
		}
		if (response != null) {
			if (current == null) {
				current = new SuperCacheEntry();
            }
			current.key = cacheKey;
			// On 304 the stored bytes and version stay; only the expiry is refreshed.
			if (response.getStatusCode() != 304) { // 304: the cached data and version stay
				current.data = response.getBytes();
				current.serverVersion = response.getEtag();
			}
			current.serverExpireTime = response.getExpires();
			// An empty version stands in for a missing ETag.
			if (current.serverVersion == null) {
				current.serverVersion = "";
			}
			cm.saveCache(cacheKey, current, expirationTime, priority);
		}
		return current;
	}
	
	/**
	 * The three roots resolved by chooseServerIfNecessary; offline defaults to action when the
	 * server or cache omits it.
	 */
	private static class ApiRootConfig {
		String contentUrlRoot;
		String actionUrlRoot;
		String offlineUrlRoot;

		@Override
		public String toString() {
			return "content:" + contentUrlRoot + "\naction:" + actionUrlRoot + "\noffline:" + offlineUrlRoot;
		}
	}
	
	/**
	 * Each URL method calls chooseServerIfNecessary first, so apiRootConfig is set before it is
	 * read; makeAuthHeader only reads the sign fragments.
	 */
	private class MyApiUrlMaker implements ApiUrlMaker {

		@Override
		public String makePageUrl(String fullUrl)
				throws NoServerAvailableException, EngineNotInitedException,
				IOException {
			chooseServerIfNecessary();
			// URLs already under the content root come back unchanged, so wrapping twice does no
			// harm.
			if (fullUrl.startsWith(apiRootConfig.contentUrlRoot)) {
				return fullUrl;
			} else {
				return  apiRootConfig.contentUrlRoot + CharEscapers.escapeUri(fullUrl);
			}
		}

		@Override
		public String makeOfflineFileUrl(String siteId, int count, boolean needImage)
				throws NoServerAvailableException, EngineNotInitedException,
				IOException {
			chooseServerIfNecessary();
			StringBuilder tmp = new StringBuilder();
			tmp.append("&action=readoffline");
			tmp.append("&site_id=").append(siteId);
			tmp.append("&img=").append(needImage ? "1" : "0");
			tmp.append("&count=").append(count);
			// The root is expected to hold a query already, since the fragment begins with "&".
			return apiRootConfig.offlineUrlRoot + tmp.toString();
		}

		@Override
		public String makeActionRequestUrl(String actionPart)
				throws NoServerAvailableException, EngineNotInitedException,
				IOException {
			chooseServerIfNecessary();
			StringBuilder tmp = new StringBuilder(apiRootConfig.actionUrlRoot);
			tmp.append(actionPart);
			return tmp.toString();
		}

		@Override
		public Header makeAuthHeader(boolean withChannel) {
			// The header value is the sign fragment string itself, with or without the trailing
			// channel part.
			return withChannel ? new BasicHeader("X-DorteRix-Auth", signArgs2) : new BasicHeader("X-DorteRix-Auth", signArgs);
		}
	}
	
	/**
	 * Set by init to signArgs plus the channel; null before that.
	 */
	private String signArgs2;
}
