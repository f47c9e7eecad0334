/*
 * Holds an ordered list of LinkSnippet objects parsed from one headline page and serves them by
 * index or range. getSnippet and the ranged getSnippets may download each returned snippet's
 * thumbnail when the DataFetchProfile asks for it. cleanList drops snippets whose URL is not in
 * the super cache, then trims the oldest entries from the front. serializeListPage and
 * deserializeListPage convert the list, its URL and original URL to and from a JSON string.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LInkSnippet列表页面，这个页面本身是个HtmlResource，不过包含了一组LinkSnippet，用于分页式的呈现
 * 可根据指定起始位置获取Snippet列表。
 */
public class LinkSnippetListPage extends HtmlResource implements ISnippetListable<LinkSnippet>{
	
	//////////////////////////////////////////
	// 字段(成员变量)
	//////////////////////////////////////////
	protected ArrayList<LinkSnippet> snippets = null;
	/**
	 * Set by removeSnippetByUrl; nothing else in this class reads or clears it after construction.
	 */
	protected boolean dirty = false;	//是否被删除了数据
	
	//////////////////////////////////////////
	// 构造方法
	//////////////////////////////////////////
	public LinkSnippetListPage(String url,long expires,String etag,String title,String content) {
		super(url,expires,etag,title,content);
		snippets = new ArrayList<LinkSnippet>();
		dirty = false;
	}
	
	//////////////////////////////////////////
	// 处理方法
	//////////////////////////////////////////
	/**
	 * 获取从start开始的size个LinkSnippet。
	 * 如配置要求，会下载这些Snippet的缩略图。
	 */
	@Override
	public List<LinkSnippet> getSnippets(int start,int size)
		throws java.lang.IndexOutOfBoundsException, java.lang.IllegalArgumentException 
	{
		// subList is a view over the live list and follows its bounds rules; for example, with 10
		// snippets, start 8 and size 5 give end 13 and throw IndexOutOfBoundsException, while a
		// negative size throws IllegalArgumentException.
		List<LinkSnippet> snippets = this.snippets.subList(start, start+size);
		
		DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
		if(profile != null && profile.isDownloadLinkSnippetThumbnail()){
	        for (Snippet snippet : snippets) {
	            snippet.downloadThumbnail(null,false);
	        }
	        return snippets;
        } else {
	        return snippets;
        }
	}
	
	@Override
	public LinkSnippet getSnippet(int location)
		throws IndexOutOfBoundsException
	{
		// Unlike getSnippets(), both indexed getters may trigger a thumbnail download before
		// returning.
		LinkSnippet snippet = snippets.get(location);
		DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
		if(profile != null && profile.isDownloadLinkSnippetThumbnail()){
	        snippet.downloadThumbnail(null,false);
        }
		return snippet;
	}
	
	@Override
	public int getSnippetCount() {
		return snippets.size();
	}

	@Override
	public List<LinkSnippet> getSnippets(){
		return this.snippets;
	}
	
	public void addSnippet(LinkSnippet snippet){
		// Each added snippet takes this page's siteName, so the page's siteName must be set before
		// adding.
		snippet.setSiteName(this.siteName);
		this.snippets.add(snippet);
	}
	
	public boolean removeSnippetByUrl(String  url)
	{
		// Set on every call, whether or not a match is found.
		dirty = true;
		
		if( snippets != null)
		{
			Iterator<LinkSnippet>  i = snippets.iterator(); 
			while (i.hasNext()) {
				LinkSnippet theSnippet = i.next();
				if(theSnippet.url.equals(url))
				{
					// Only the first snippet with an equal url is removed; returning at once
					// avoids using the iterator after the list has changed.
					snippets.remove(theSnippet);
					return true;
				}
			}
		}
		return false;
	}
	
	public int size(){
		return snippets.size();
	}
	
	/**
	 * 将超级缓存不存在的都删除掉，保证和超级缓存一致
	 * 然后从列表前部移除多余的项，使数量不超过size
	 * @param size
	 */
	public void cleanList(int size){
		ArrayList<Snippet> removalList = new ArrayList<Snippet>();
		SuperCacheManager scm = (SuperCacheManager)Registry.get("SuperCacheManager");
		if(scm != null){
			for(Snippet s : snippets){
				String authedUrl = s.getUrl();
				// This check uses the snippet's plain URL as the super-cache key.
				if(scm.isCached(authedUrl) == false){
					removalList.add(s);
				}
			}
			for(Snippet s : removalList){
				snippets.remove(s);
			}
		}
		
		// Oldest entries are assumed at the front; for example, 7 remaining with size 5 removes
		// index 0 twice.
		if(snippets.size() > size){
			int num = snippets.size() - size;
			for(int i=0;i<num;++i)
				snippets.remove(0);
		}
	}
	
	/**
	 * Keys for the serialized form; only LIST, URL and ORIGINAL_URL appear at the top level.
	 */
	public static final String LIST = "list";
	public static final String URL = "url";
	public static final String TITLE = "title";
	public static final String THUMBNAIL_URL = "turl";
	public static final String SUMMARY = "sum";
	public static final String ORIGINAL_URL = "ourl";
	public static final String UPDATE_TIME = "uptime";
	public static final String SITE_NAME = "sname";
	
	public static String serializeListPage(LinkSnippetListPage listPage) {
		int count = listPage.getSnippetCount();
		JSONArray jList = new JSONArray();
		for(int i=0; i<count; i++) {
			// getSnippet may download thumbnails here too when the profile enables it.
			LinkSnippet snippet = listPage.getSnippet(i);
			JSONObject jItem = new JSONObject();
			try {
	            jItem.put(URL, snippet.getUrl());
	            jItem.put(TITLE, snippet.getTitle());
	            jItem.put(THUMBNAIL_URL, snippet.getThumbnailUrl());
	            jItem.put(SUMMARY, snippet.getSummary());
	            jItem.put(ORIGINAL_URL, snippet.getOriginalUrl());
	            Date updateTime = snippet.getUpdateTime();
	            if(updateTime != null) {
	            	// The update time is written as epoch milliseconds and only when present.
	            	jItem.put(UPDATE_TIME, updateTime.getTime());
	            }
	            jList.put(jItem);
            } catch (JSONException e) {
	            e.printStackTrace();
	            WatchDog.saveExceptionWatchData(e);
            }
		}
		JSONObject jContent = new JSONObject();
		try {
			jContent.put(LIST, jList);
			jContent.put(URL, listPage.getUrl());
			jContent.put(ORIGINAL_URL, listPage.getOriginalUrl());
        } catch (JSONException e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }
		
		return jContent.toString();
	}
	
	public static LinkSnippetListPage deserializeListPage(String jsonListPage) {
		try {
			JSONObject jContent = new JSONObject(jsonListPage);
			
			String url = jContent.optString(URL);
			String originalUrl = jContent.optString(ORIGINAL_URL);
			// The rebuilt page has no content, expires 0 and empty etag and title; it holds only
			// the list and URLs.
			LinkSnippetListPage listPage = new LinkSnippetListPage(url,0,"","","");
			listPage.setOriginalUrl(originalUrl);
			
			JSONArray jList = jContent.optJSONArray(LIST);
			int count = jList.length();
			for(int i=0; i<count; i++) {
				JSONObject jitem = jList.optJSONObject(i);
				String snippetUrl = jitem.optString(URL);
				String title = jitem.optString(TITLE);
				// The null defaults keep absent optional fields null, so the setters below run
				// only for present values.
				String thumbUrl = jitem.optString(THUMBNAIL_URL, null);
				String summary = jitem.optString(SUMMARY, null);
				String originalSnippetUrl = jitem.optString(ORIGINAL_URL, null);
				// A missing uptime leaves the snippet without an update time.
				Date updateTime = jitem.has(UPDATE_TIME) ? new Date(jitem.optLong(UPDATE_TIME)) : null;
				LinkSnippet snippet = new LinkSnippet(snippetUrl, title);
				if(updateTime != null) {
					snippet.setUpdateTime(updateTime);
				}
				if(originalSnippetUrl != null) {
					snippet.setOriginalUrl(originalSnippetUrl);
				}
				if(summary != null) {
					snippet.setSummary(summary);
				}
				if(thumbUrl != null) {
					snippet.setThumbnailUrl(thumbUrl);
				}
				listPage.addSnippet(snippet);
			}
			
			return listPage;
        } catch (JSONException e) {
	        e.printStackTrace();
	        WatchDog.saveExceptionWatchData(e);
        }
		return null;
	}
}
