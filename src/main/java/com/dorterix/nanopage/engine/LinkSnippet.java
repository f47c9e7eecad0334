/*
 * Describes one link in a list and turns it into an HtmlResource on demand through
 * getTargetResource. A "file:/" URL is read from disk. Any other URL is first rewritten with a
 * result_type query parameter, chtml or shtml, depending on the DataFetchProfile. The rewritten
 * URL is then loaded either through the plain cache, the super cache and the network, or from the
 * network alone when Configuration.cacheEnabled is off. The three makeResourceFrom builders share
 * one dispatch on PageParseHelper.getPageType: headline pages become LinkSnippetListPage, image
 * pages become ImageSnippetListPage, and anything else becomes a plain HtmlResource.
 * toJSONWithEssential and fromJSON round-trip the main fields under short keys.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.Response;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.cache.CacheEntry;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于展示一个链接Snippet，一般用于显示内容的缩略信息。
 * Snippet就是文字网页内容的摘要信息，可作为列表项呈现。一般用于存储缩略图地址、标题、简短描述等。
 * 使用getTargetResource方法从Snippet中获取更详细的内容，一般是全内容。
 */
public class LinkSnippet extends Snippet {
	//////////////////////////////////////////
	// 常量(成员变量)
	//////////////////////////////////////////
	private static final String LOG_TAG = "LinkSnippet";
	/**
	 * Values for the type field; it starts at TYPE_ARTICLE and changes only through setType.
	 */
	public static final int TYPE_ARTICLE = 0;
	public static final int TYPE_APK = 1;
	public static final int TYPE_IMAGE = 2;
	
	/**
	 * Short keys used by toJSONWithEssential and fromJSON; both must use the same set.
	 */
	private static final String JSON_SUMMARY_KEY = "smy";
	private static final String JSON_URL_WITH_RESULT_TYPE_KEY = "rt";
	private static final String JSON_ORIGINAL_URL_KEY = "ourl";
	private static final String JSON_URL_KEY = "url";
	private static final String JSON_TITLE_KEY = "ttl";
	private static final String JSON_IS_IMAGE_KEY = "img";
	
	//////////////////////////////////////////
	// 字段(成员变量)
	//////////////////////////////////////////
	protected String offlineResultType = "shtml";
	protected String summary = null;
	protected boolean isImage = false;
	protected int type = TYPE_ARTICLE;
	/**
	 * Cached result of changeResultType; null means getTargetUrl has not computed it yet.
	 */
	protected String urlWithResultType = null;
	
	//////////////////////////////////////////
	// 构造方法
	//////////////////////////////////////////
	public LinkSnippet(String url, String title) {
		super(url, title);
		summary = null;
	}
	public LinkSnippet(String url, String title, String summary) {
		super(url, title);
		this.summary = summary;
	}
	
	//////////////////////////////////////////
	// get方法
	////////////////////////////////////////////
	public String getSummary() {
		return this.summary;
	}
	
	public boolean getIsImage() {
		return this.isImage;
	}
	
	public void setIsImage(boolean isImage) {
		this.isImage = isImage;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}	
	
	public void setSummary(String summray) {
		this.summary = summray;
	}
	
	//////////////////////////////////////////
	// 资源处理方法
	//////////////////////////////////////////
	/**
	 * 获取页面资源
	 * 启用了缓存，如果当前缓存是有效的，则会将其从缓存中返回。否则使用网络访问。
	 * 
	 * 对于文件则直接读取
	 */
	@Override
	public HtmlResource getTargetResource() throws IOException {
		HtmlResource ret = null;
		
		Log.d("test","LinkSnippet.getTargetResource()");
		
		// The six-character "file:/" prefix is stripped and the rest is read as a file path, so
		// the cache and the result_type rewrite are skipped.
		if(url.startsWith("file:/")) {
			// 去掉前面的"file:/"
			ret = makeResourceFromOfflineFile(getUrl().substring("file:/".length()));
		} else {
			String targetUrl = getTargetUrl();
			if(Configuration.cacheEnabled){
				Log.d(LOG_TAG,targetUrl);
				ret = makeResourceFromCacheOrNet(targetUrl);
			}else{
				// The empty version sends no condition, so the response is parsed whatever its
				// status code.
				ret = makeResourceFromNet(targetUrl, "");
			}
		}
		
		return ret;
	}
	
	
	/**
	 * 使用缓存和网络获取资源
	 * 3级缓存：无缓存、超级缓存(授权过的，永久的，校验ETag或modified)、普通缓存
	 */
	protected HtmlResource makeResourceFromCacheOrNet(String targetUrl) throws IOException {
		HtmlResource ret = null;
		
		// The extra header comes from ApiUrlMaker when one is registered; otherwise requests carry
		// none.
		ApiUrlMaker auMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
		CacheManager cm = (CacheManager)Registry.get("CacheManager");
		SuperCacheManager scm = (SuperCacheManager)Registry.get("SuperCacheManager");
		Header extraHeader = null;
		if(auMaker != null)
			extraHeader = auMaker.makeAuthHeader(true);
		boolean hasCache = false;
		CacheEntry entry = null;
		
		//nanopage的http缓存
		if(cm.isCached(targetUrl) == true)
		{
			entry = cm.load(targetUrl);
			//验证缓存的内容是否是有效的
			if(entry.getObj() instanceof HtmlResource == true){
				hasCache = true;
			}
		}
		Log.d("test","hascache:"+hasCache);
		
		if(hasCache == true){
			//检查缓存的过期日期
			if(cm.isCacheExpirated(targetUrl) == true){
				//使用网络通信验证：使用条件请求
				Response response = HttpAccess.http2Response(targetUrl,entry.getMeta().getVersion(),extraHeader);
				if(response.getStatusCode() == 304){
					ret = (HtmlResource)entry.getObj();
					cm.updatExpiration(targetUrl,response.getExpires());
				}else{
					cm.remove(targetUrl);
					if(response.getStatusCode() == 200){
						ret = makeResourceFromResponse(targetUrl,response);
						entry = new CacheEntry(targetUrl,ret,response.getContentLength());
						cm.save(targetUrl, entry);
					}else{
						Log.d(LOG_TAG,"error "+response.getStatusCode());
						throw new IOException("Http Request Error, status code is "+response.getStatusCode());
					}
				}
			}else{
				ret = (HtmlResource)entry.getObj();
			}
		}else{
			//超级缓存
			String authedUrl = Utils.getCacheKey(targetUrl);
			if(scm != null && scm.isCached(authedUrl) == true){
				//超级缓存的高速比较：如果服务器过期时间未到，直接使用缓存内容
				Log.d("test","SuperCacheManager cached: "+targetUrl);
				SuperCacheEntry supCacheEntry = scm.getCache(authedUrl);
				// serverExpireTime is compared in seconds; for example, 1000 against now 999500 ms
				// gives 999, so 1000 >= 999 and the stored bytes are used with no request.
				if(supCacheEntry.serverExpireTime >= System.currentTimeMillis()/1000){
					//ServerExpired>=Time成立，说明对应短请求内容一致。直接使用
					Log.d("test","use SuperCacheEntry: "+targetUrl);
					WatchDog.saveEventWatchData("cache_hit", authedUrl);
					ret = makeResourceFromByteArray(targetUrl, 
												supCacheEntry.data, 
												supCacheEntry.serverExpireTime,
												supCacheEntry.serverVersion);
				}else{
					//使用网络通信验证：使用条件请求
					Response response = HttpAccess.http2Response(targetUrl,supCacheEntry.serverVersion,extraHeader);
					if(response.getStatusCode() == 304){
						ret = makeResourceFromByteArray(targetUrl, 
								supCacheEntry.data, 
								supCacheEntry.serverExpireTime,
								supCacheEntry.serverVersion);
						// After a 304, the rebuilt resource is also saved to the plain cache, so
						// the next call takes the first branch.
						entry = new CacheEntry(targetUrl,ret,response.getContentLength());
						cm.save(targetUrl, entry);
					}else{
						if(response.getStatusCode() == 200){
							ret = makeResourceFromResponse(targetUrl,response);
							entry = new CacheEntry(targetUrl,ret,response.getContentLength());
							cm.save(targetUrl, entry);
						}else{
							//如果错误就从超级缓存中读取
							IOException exception = new IOException("Http Request Error, status code is "+response.getStatusCode());
							WatchDog.saveExceptionWatchData(exception);
							Log.d("test","use SuperCacheEntry: "+targetUrl);
							ret = makeResourceFromByteArray(targetUrl, 
									supCacheEntry.data, 
									supCacheEntry.serverExpireTime,
									supCacheEntry.serverVersion);
						}
					}
				}	
			}else{
				// With neither cache, a non-200 status saves nothing and the method returns null.
				Response response = HttpAccess.http2Response(targetUrl,"",extraHeader);
				if(response.getStatusCode() == 200){
					ret = makeResourceFromResponse(targetUrl,response);
					entry = new CacheEntry(targetUrl,ret,response.getContentLength());
					cm.save(targetUrl, entry);
				}
			}
		}

		return ret;
	}
	
	/**
	 * 直接使用网络获取资源
	 */
	protected HtmlResource makeResourceFromNet(String targetUrl,String version) throws IOException{
		HtmlResource ret = null;
		
		ApiUrlMaker auMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
		Header extraHeader = null;
		if(auMaker != null)
			extraHeader = auMaker.makeAuthHeader(true);
		//使用网络通信验证：使用条件请求
		Response response = HttpAccess.http2Response(targetUrl,version,extraHeader);
		ret = makeResourceFromResponse(targetUrl,response);
		return ret;
	}
	
	/**
	 * 从离线文件生成资源，filepath是去掉"file:/"前缀后的路径。
	 */
	protected HtmlResource makeResourceFromOfflineFile(String filepath) throws IOException{
		HtmlResource ret = null;
		// Offline pages get expires 0 and an empty etag, since no server supplied them.
		String html = Utils.getFileContents(filepath);
		String type = PageParseHelper.getPageType(html);
		if(type.equals("NANOPAGE_HEADLINES")){
			LinkSnippetListPage listPage = new LinkSnippetListPage(this.getUrl(),0,"",this.title,html);
			if(this.offlineResultType != null && this.offlineResultType.equals("chtml")){
				PageParseHelper.parseChtmlHeadlines(listPage);
			}else{
				PageParseHelper.parseShtmlHeadlines(listPage);
			}
			ret = listPage;
		}else if(type.equals("NANOPAGE_IMAGES")){
			ImageSnippetListPage listPage = new ImageSnippetListPage(this.getUrl(),0,"",this.title,html);
			PageParseHelper.parseImageList(listPage);
			ret = listPage;
		}else{
			ret = new HtmlResource(this.getUrl(),0,"",this.title,html);
		}
		
		return ret;
	}
	
	/**
	 * 自动根据指定情况生成Url
	 * @return
	 */
	public String getTargetUrl(){
		// Computed once; later profile changes do not alter an already-built URL.
		if(this.urlWithResultType == null)	//结果保存在urlWithResultType中，不改变类的url属性
			this.urlWithResultType = changeResultType(url);
		return this.urlWithResultType;
	}
	
	/**
	 * 使用网络返回的结果生成资源
	 * @return
	 */
	protected HtmlResource makeResourceFromResponse(String targetUrl,Response response){
		HtmlResource ret;
		
		// The parser is chosen from result_type in targetUrl; a missing parameter means shtml
		// parsing.
		String html = response.getContent();
		
		String type = PageParseHelper.getPageType(html);
		if(type.equals("NANOPAGE_HEADLINES")){
			LinkSnippetListPage listPage = new LinkSnippetListPage(targetUrl,response.getExpires(),response.getEtag(),this.title,html);
			listPage.setSiteName(this.siteName);
			String resultType = Utils.getQueryParam(targetUrl, "result_type");
			if(resultType!=null && resultType.equals("chtml")){
				PageParseHelper.parseChtmlHeadlines(listPage);
			}else{
				PageParseHelper.parseShtmlHeadlines(listPage);
			}
			ret = listPage;
		}else if(type.equals("NANOPAGE_IMAGES")){
			ImageSnippetListPage listPage = new ImageSnippetListPage(targetUrl,response.getExpires(),response.getEtag(),this.title,html);
			PageParseHelper.parseImageList(listPage);
			ret = listPage;
		}else{
			ret = new HtmlResource(targetUrl,response.getExpires(),response.getEtag(),this.title,html);
		}
		
		return ret;
	}
	

	/**
	 * 使用缓冲中返回的结果生成资源
	 * @return
	 */
	public HtmlResource makeResourceFromByteArray(String targetUrl,byte[] byteArray,long expires, String version){
		HtmlResource ret = null;
		
		// A null array returns null rather than an empty page.
		if(byteArray == null) return ret;
		
		String html = "";
		try{
			// The bytes are decoded as UTF-8, matching how super-cache data is turned back into
			// text.
			html = new String(byteArray,"UTF-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
			WatchDog.saveExceptionWatchData(e);
		}
		
		String type = PageParseHelper.getPageType(html);
		if(type.equals("NANOPAGE_HEADLINES")){
			LinkSnippetListPage listPage = new LinkSnippetListPage(targetUrl,expires,version,this.title,html);
			// Only headline pages get the snippet's siteName; image and plain pages do not.
			listPage.setSiteName(this.siteName);
			String resultType = Utils.getQueryParam(targetUrl, "result_type");
			if(resultType!=null && resultType.equals("chtml")){
				PageParseHelper.parseChtmlHeadlines(listPage);
			}else{
				PageParseHelper.parseShtmlHeadlines(listPage);
			}
			ret = listPage;
		}else if(type.equals("NANOPAGE_IMAGES")){
			ImageSnippetListPage listPage = new ImageSnippetListPage(targetUrl,expires,version,this.title,html);
			PageParseHelper.parseImageList(listPage);
			ret = listPage;
		}else{
			ret = new HtmlResource(targetUrl,expires,version,this.title,html);
		}
		
		return ret;
	}
	
	/**
	 * 根据情况自动改变
	 * 替换参数result_type的取值，=chtml 或 =shtml。
	 * @param url 要替换参数的url
	 * @return 替换后的URL
	 */
	protected String changeResultType(String url) {
		String ret = null;
		
		DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
		//如果不需要摘要和缩略图，不用获取chtml以节省流量
		if(profile != null && (profile.isNeedSummary() || profile.isNeedThumbnail())){
			ret = Utils.setQueryParam(url, "result_type", "chtml");
		} else
			ret = Utils.setQueryParam(url, "result_type", "shtml");
		
		return ret;
	}
	
	/**
	 * 当Url是file:/开头时，是离线url，在处理使用shtml还是chtml的问题。
	 * 此时，数据不是从网络获取的，也无法确定数据是shtml还是chtml。
	 * 故，为了准确处理，使用默认值shtml，在读取离线文件之前调用此方法手动指定。
	 * @param resultType
	 */
	protected void setOfflineResultType(String resultType){
		// Must be called before getTargetResource for a "file:/" URL to take effect; otherwise
		// shtml is assumed.
		this.offlineResultType = resultType;
	}
	
	public JSONObject toJSONWithEssential() throws JSONException {
		JSONObject jItem = new JSONObject();
		// JSONObject.put with a null value leaves that key out, so null fields are absent from the
		// output.
		jItem.put(LinkSnippet.JSON_SUMMARY_KEY, this.summary);
		jItem.put(LinkSnippet.JSON_URL_WITH_RESULT_TYPE_KEY, this.urlWithResultType);
		jItem.put(LinkSnippet.JSON_ORIGINAL_URL_KEY, this.getOriginalUrl());
		jItem.put(LinkSnippet.JSON_URL_KEY, this.url);
		jItem.put(LinkSnippet.JSON_TITLE_KEY, this.title);
		jItem.put(LinkSnippet.JSON_IS_IMAGE_KEY, this.isImage);
		return jItem;
	}
	
	public static LinkSnippet fromJSON(JSONObject jsonItem) throws JSONException {
		// optString turns missing keys into "", so a round-tripped null summary or original URL
		// comes back as "".
		String url = jsonItem.optString(LinkSnippet.JSON_URL_KEY);
		String title = jsonItem.optString(LinkSnippet.JSON_TITLE_KEY);
		LinkSnippet snippet = new LinkSnippet(url, title);
		snippet.setSummary(jsonItem.optString(LinkSnippet.JSON_SUMMARY_KEY));
		snippet.originalUrl = jsonItem.optString(LinkSnippet.JSON_ORIGINAL_URL_KEY);
		snippet.setIsImage(jsonItem.optBoolean(LinkSnippet.JSON_IS_IMAGE_KEY));
		snippet.urlWithResultType = jsonItem.optString(LinkSnippet.JSON_URL_WITH_RESULT_TYPE_KEY);
		// An empty value is reset to null so getTargetUrl recomputes the URL instead of returning
		// "".
		if("".equals(snippet.urlWithResultType)) {
			snippet.urlWithResultType = null;
		}
		return snippet;
	}
}
