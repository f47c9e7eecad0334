/*
 * Keeps the app's favorite sites in one shared instance. It holds a set of favorite ids for
 * membership checks, an ordered list of Site objects for display and a logo cache, and it saves
 * the id list as a JSON array under "headline" in the "nanopage_fav" preferences. init must run
 * first, because it assigns settings and creates favSitesMap: it loads defaults on a fresh
 * install, rebuilds the list from the content provider at version 2, or migrates the version 0
 * layout. Edits mark the state dirty, saveWithoutStat writes the ids and sets needUpload, and
 * UploadFavoriteThread sends them and clears needUpload if they still match. Most methods lock on
 * the instance, and the thread takes the same lock.
 */
package com.i9i8.nanopage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists; it is created eagerly by the static field below, reached through
 * getInstance, and the constructor is private.
 */
class FavoriteManager{
    SharedPreferences settings = null;
    /**
     * Layout of the saved preferences: 0 means the old per-name boolean keys and 2 means the JSON
     * id list under "headline"; init and updateVersion both move it to 2.
     */
    int version = 0;
    boolean isFreshInstall = true;
    /**
     * Set by addFavorite and removeFavorite; only when it is true does saveWithoutStat rewrite
     * "headline" from favSitesInfo, after which it is reset.
     */
    boolean isDirty = false;
    /**
     * Whether the saved id list still has to be sent; saveWithoutStat stores it as "need_upload"
     * and init reads it back, while UploadFavoriteThread clears it only in memory.
     */
    boolean needUpload = false;
    /**
     * Favorite ids mapped to true; it stays null until the first init, so methods that use it need
     * init to have run.
     */
    private HashMap<String, Boolean> favSitesMap = null;
    /**
     * Ordered Site objects shown to the user; this order is the order written to "headline".
     */
    ArrayList<Site> favSitesInfo = new ArrayList<Site>();
    /**
     * Logos by site id, filled only through setLogo and emptied on each init.
     */
    HashMap<String, Bitmap> favSitesLogoMap = new HashMap<String, Bitmap>();
    HashMap<String, Integer> favSiteVisitLog = new HashMap<String, Integer>();
    
    /**
     * Records that the first run is over and needs settings from init; until this is called, every
     * init takes the fresh-install branch and reloads the default sites.
     */
    void setIsFreshInstall(){
        isFreshInstall = false;
        Editor editor = settings.edit();          
        editor.putBoolean("_is_fresh_install", isFreshInstall);
        editor.commit();	
    }
        
    /**
     * Rebuilds all in-memory state from the preferences, so it can be called again to reload, and
     * it drops the logo cache too; the branch taken depends first on the fresh-install flag and
     * then on the stored version.
     */
    protected synchronized void init(Context context){
        if(favSitesMap == null) {
            favSitesMap = new HashMap<String, Boolean>();
        } else {
        	favSitesMap.clear();
        }
        favSitesInfo.clear();
        favSitesLogoMap.clear();
        // Mode 0 is private mode; every key this class uses lives in this one preferences file.
        settings = context.getSharedPreferences("nanopage_fav", 0);
        isFreshInstall = settings.getBoolean("_is_fresh_install", true);
        version = settings.getInt("fav_version", 0);
        Log.d("test", "old_version"+String.valueOf(version));
        needUpload = settings.getBoolean("need_upload", false);
        // A fresh install fills both the map and the list with the defaults and stores version 2,
        // but writes no "headline" here; the array is written once an edit marks the state dirty
        // and saveWithoutStat runs.
        if(isFreshInstall) {
        	ArrayList<Site> defaultSites = getDefaultSites();
        	for(Site site : defaultSites) {
        		String siteId = site.getSiteId();
        		favSitesMap.put(siteId, true);
                favSitesInfo.add(site);
        	}
    		version = 2;
	    	Editor editor = settings.edit();
	    	editor.putInt("fav_version", version);
	    	editor.commit();
        } else if(version == 2) {
        	// At version 2, "headline" holds a JSON array of ids such as ["2","41"]; a missing key
        	// reads as an empty array, which leaves both collections empty.
        	String headline = settings.getString("headline", "[]");
	        try {
	            ContentResolver cr = context.getContentResolver();
	            JSONArray nameArray = new JSONArray(headline);
	            int len = nameArray.length();
	            String[] columns = {
	                    "site_id",
	                    "site_name",
	                    "category_name",
	                    "original_url",
	                    "logo_url",
	                    "logo_local_path",
	                    "visit_count"};
	            WebClient webClient = AppRuntime.getWebClient();
	            // Each non-null id is marked favorite even when the provider has no row for it, so
	            // isFavoriated can be true for a site that is absent from favSitesInfo.
	            for(int i = 0; i < len; ++i) {
	            	if( !nameArray.isNull(i)) {
		                String siteId = nameArray.optString(i);
		                favSitesMap.put(siteId, true);
		                // One query per id; only the first matching row is used, and the list
		                // keeps the order of the saved array.
		                Cursor c = cr.query(Nanopage.Site.CONTENT_URI, columns, "site_id=?",
		                        new String[]{siteId}, null);
	                    if(c != null && c.getCount() > 0){
	                        c.moveToFirst();
	                        // A failure while building one site is logged and skipped so the rest
	                        // still load, and the cursor is closed afterwards either way.
	                        try{ 
	                            Site site = webClient.makeSiteWithoutUrl(siteId,
	                                    c.getString(c.getColumnIndexOrThrow("site_name")),
	                                    c.getString(c.getColumnIndexOrThrow("category_name")),
	                                    c.getString(c.getColumnIndexOrThrow("original_url")),
	                                    c.getString(c.getColumnIndexOrThrow("logo_url")),
	                                    c.getString(c.getColumnIndexOrThrow("logo_local_path")),
	                                    c.getInt(c.getColumnIndexOrThrow("visit_count")));
	                            favSitesInfo.add(site);
	                        } catch(Exception e) {
	                            e.printStackTrace();
	                            Utils.logException(e);
	                        }
	                    }
	                    if(c != null) {
	                    	c.close();
	                    }
	            	}
	            }
            	// A pending upload from an earlier run is restarted here with the ids just read,
            	// unless one is already running.
            	if(needUpload && uploadFavoriteThread == null) {
            		String[] supportSiteIdArray = getStringArrayFromJSONArray(nameArray);
            		uploadFavoriteThread = new UploadFavoriteThread(supportSiteIdArray);
            		uploadFavoriteThread.start();
            	}
	        } catch(JSONException e) {
		        e.printStackTrace();
		        Utils.logException(e);
	        }
        } else { //to update version
        	Log.d("test", "update version");
        	updateVersion();
        }
        
        Log.d("test", "favmag list "+String.valueOf(favSitesInfo.size()));
        // Reached at the end of every branch, including after a JSON error has been caught.
        isInited = true;
    }
    
   /**
    * Sends one snapshot of ids on its own thread; every place that starts one first checks
    * uploadFavoriteThread for null, so at most one is held there at a time.
    */
   class UploadFavoriteThread extends Thread {
	   private String[] mData;
		
		UploadFavoriteThread(String[] data) {
		    mData = data;
		}
		
		@Override
		public void run() {
		    // needUpload is cleared only when the upload went through and the saved headline still
		    // matches it, so a failed or outdated one is tried again; clearing the thread lets the
		    // next uploadFavorite or init start a new upload.
		    boolean uploaded = false;
		    try {
		        AppRuntime.getWebClient().uploadFavorite(mData);
		        uploaded = true;
		    } catch (Exception e) {
		        e.printStackTrace();
		        Utils.logException(e);
		    }
		    // The check and the reset run under the manager's lock, the same lock the synchronized
		    // methods hold, so they cannot interleave with saveWithoutStat rewriting "headline".
		    synchronized (FavoriteManager.this) {
		        try {
		            // Example: if ["2","3"] was sent and the user then saved ["2"], the arrays
		            // differ and needUpload stays true. A cleared flag reaches the preferences
		            // only on the next saveWithoutStat.
		            if (uploaded && Arrays.equals(mData, getStringArrayFromJSONArray(
		                    new JSONArray(settings.getString("headline", "[]"))))) {
		                needUpload = false;
		            }
		        } catch (JSONException e) {
		            e.printStackTrace();
		            Utils.logException(e);
		        }
		        uploadFavoriteThread = null;
		    }
		}
	}
	/**
	 * Non-null while an upload runs; it is set by whichever method starts the thread and reset to
	 * null by the thread itself when it finishes.
	 */
	UploadFavoriteThread uploadFavoriteThread = null;
	
    /**
     * Replaces a site with the same id in place, keeping its position, or appends a new one. The
     * favorite map and isDirty are not touched, so favorite state and saving depend on separate
     * calls.
     */
    synchronized void addSite(Site site){
    	int size = favSitesInfo.size();
        for(int i = 0; i < size; ++i) {
        	Site existedSite = favSitesInfo.get(i);
        	if(existedSite.getSiteId().equals(site.getSiteId())) {
        		// When the logo URL is unchanged, the old local logo path is copied onto the new
        		// object; a different or null old URL leaves the new site's path as given.
        		if(existedSite.getLogoUrl() != null && existedSite.getLogoUrl().equals(site.getLogoUrl())) {
            		String logoLocalPath = existedSite.getLogoLocalPath();
            		if(logoLocalPath != null) {
            			site.setLogoLocalPath(logoLocalPath);
            		}
            	}
        		favSitesInfo.set(i, site);
        		return;
        	}
        }
        favSitesInfo.add(site);
    }
    
    /**
     * Out-of-range positions are ignored; like addSite, this changes only the list and not the
     * favorite map or the dirty flag.
     */
    synchronized void removeSite(int pos){
        if(pos >= 0 && pos < favSitesInfo.size()){
            favSitesInfo.remove(pos);
        }
    }
    
    synchronized Bitmap getLogo(String siteId){
        return favSitesLogoMap.get(siteId); 
    }
    
    synchronized void setLogo(String siteId, Bitmap logo){
        favSitesLogoMap.put(siteId, logo);
    }
    
    synchronized int getLogosCount(){
        return favSitesLogoMap.size();
    }
    
    synchronized int getSiteSize(){
        return favSitesInfo.size();
    }
    
    /**
     * Unlike removeSite, this does not check the position, so an index outside the list throws.
     */
    synchronized Site getSite(int pos){
        return favSitesInfo.get(pos);
    }
    
    /**
     * Empties both the list and the map without setting isDirty, so saveWithoutStat leaves the
     * stored "headline" as it was unless something else marks the state dirty.
     */
    synchronized void clearSites(){
        favSitesInfo.clear();
        favSitesMap.clear();
    }
    
    
    /**
     * Copies the non-null entries as strings and drops the nulls, so ["2",null,"41"] yields
     * {"2","41"}; it builds upload payloads and the array compared after an upload.
     */
    protected String[] getStringArrayFromJSONArray(JSONArray jArray) {
        ArrayList<String> supportSiteIdList = new ArrayList<String>();
        int len = jArray.length();
        for(int i = 0; i < len; ++i) {
        	if( !jArray.isNull(i) ) {
        		supportSiteIdList.add(jArray.optString(i));
        	}
        }
        return supportSiteIdList.toArray(new String[0]);
    }
    
    /**
     * Migrates the version 0 layout, in which each favorite was its own boolean preference keyed
     * by site name, into the JSON id list; other versions are left alone.
     */
    protected synchronized void updateVersion(){
    	if(version == 0) {
    		// A snapshot of every key, taken before the editor removes any of them.
    		Map<String, ?> oldMap = settings.getAll();
    		HashMap<String, String> siteNameToId = new HashMap<String, String>();
    		loadSiteNameToIdData(siteNameToId);
	    	Editor editor = settings.edit();
	    	JSONArray jArray = new JSONArray();
	    	// Example: a key "cnBeta新闻" = true becomes id "2" in both the map and the array, while
	    	// a key set to false is removed without being added. A name missing from the table
	    	// maps to null, and the isNull checks skip those entries when the array is read later.
	    	for(String name : oldMap.keySet()) {
	            try {
	            	// The three bookkeeping keys are kept. A key whose value is not a Boolean
	            	// throws on the cast, the catch logs it, and that key is not removed.
	            	if(name != null && !name.equals("_is_fresh_install") && !name.equals("_always_ok_") && !name.equals("fav_version")) {
		            	Boolean isFav = (Boolean) oldMap.get(name);
		            	if(isFav) {
		            		String siteId = siteNameToId.get(name);
			                favSitesMap.put(siteId, true);
			                jArray.put(siteId);
		            	}
		            	editor.remove(name);
	            	}
	            } catch(Exception e) {
	                e.printStackTrace();
	                Utils.logException(e);
	            }
	    	}
	    	// The id array, the new version and the removals are committed together in one edit.
	    	editor.putString("headline", jArray.toString());
    		version = 2;
	    	editor.putInt("fav_version", version);
	    	editor.commit();
	    	// The migrated list is sent right away unless an upload is already running; needUpload
	    	// itself is not set here.
	    	if(uploadFavoriteThread == null) {
	    		String[] supportSiteIdArray = getStringArrayFromJSONArray(jArray);
	    		uploadFavoriteThread = new UploadFavoriteThread(supportSiteIdArray);
	    		uploadFavoriteThread.start();
	    	}
    	}
    }
    
    
    /**
     * Writes the id list if needed and then the visit counts, with both steps running under this
     * lock.
     */
    protected synchronized void save(Context context){
        saveWithoutStat(context);
        saveVisitCountToDatabase(context);
    }
    
    /**
     * Does nothing before init, while settings is still null.
     */
    protected synchronized void saveWithoutStat(Context context){ 
        if(settings != null){
            Editor editor = settings.edit();
            
            if(isDirty){
                JSONArray jArray = new JSONArray();
            	// The stored ids come from favSitesInfo in list order, not from favSitesMap.
            	for(Site site : favSitesInfo) {
                  jArray.put(site.getSiteId());
            	}
            	editor.putString("headline", jArray.toString());
            	needUpload = true;
                isDirty = false;
            }
            // Written on every call, dirty or not; this is how a needUpload cleared by
            // UploadFavoriteThread reaches the preferences.
            editor.putBoolean("need_upload", needUpload);
            editor.commit();
        }
    }
    
    /**
     * Writes each listed site's visit count to its provider row, matched by site id. One
     * ContentValues is reused because each pass overwrites its single key, and any exception ends
     * the loop, leaving the later sites unwritten.
     */
    private void saveVisitCountToDatabase(Context context) {
    	try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            for(Site site : favSitesInfo) {
            	cv.put("visit_count", Integer.valueOf(site.getVisitCount()));
            	cr.update(Nanopage.Site.CONTENT_URI, cv, "site_id = ?", new String[]{site.getSiteId()});
            }
		} catch (Exception e) {
			Utils.logException(e);
			e.printStackTrace();
		}
    }
    
    /**
     * Set true at the end of init; nothing in this class resets it.
     */
    boolean isInited = false;

    
    /**
     * Marks the state dirty only when the id was new, so re-adding an existing favorite saves
     * nothing.
     */
    protected synchronized void addFavorite(String siteId){
        if(siteId != null && !siteId.equals(JSONObject.NULL)) {
    		Object res = favSitesMap.put(siteId, true);
            if(res == null) {
        		isDirty = true;
            }
        }
    }
    
    /**
     * Marks the state dirty even when the id was not a favorite.
     */
    protected synchronized void removeFavorite(String siteId){
    	favSitesMap.remove(siteId);
    	isDirty = true;
    }
    
    /**
     * Absent ids read as false; present ones return the stored value, which this class only ever
     * sets to true.
     */
    protected synchronized boolean isFavoriated(String siteId){
        return (favSitesMap.containsKey(siteId) ? favSitesMap.get(siteId) : false);
    }
    
    /**
     * Starts an upload of the saved "headline" when one is pending and none is running; because
     * the ids are read from the preferences, unsaved edits are sent only after saveWithoutStat
     * runs.
     */
    protected void uploadFavorite() {
		try {
			if(needUpload && uploadFavoriteThread == null) {
				String headline = settings.getString("headline", "[]");
	    		JSONArray jArray = new JSONArray(headline);
	    		String[] supportSiteIdArray = getStringArrayFromJSONArray(jArray);
	    		uploadFavoriteThread = new UploadFavoriteThread(supportSiteIdArray);
	    		uploadFavoriteThread.start();
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.logException(e);
		}
    }
    
    private String getRaw(int id) {
    	return "raw://" + id;
    }

    /**
     * Builds the default favorites: channel-specific sites come first when the runtime's "channel"
     * value matches one of three names, then a set chosen by Utils.sLang, and any other language
     * gets the last set. An exception ends the build and returns whatever was added so far.
     */
    private ArrayList<Site> getDefaultSites() {
    	ArrayList<Site> list = new ArrayList<Site>();
    	WebClient webClient = AppRuntime.getWebClient();
    	try {
    		//special site for channel
	        String sChannel = (String) AppRuntime.getInstance().get("channel");
	        if(sChannel != null) {
	        	if(sChannel.equals("mydrivers")) {
	            	Site site = webClient.makeSiteWithoutUrl("1160", "驱动之家最新新闻", "", "http://rss.mydrivers.com/rss.aspx?Tid=1", getRaw(R.raw.imydrivers), null);
	            	list.add(site);
	            	site = webClient.makeSiteWithoutUrl("1161", "驱动之家最新评测", "", "http://rss.mydrivers.com/rss.aspx?Tid=2", getRaw(R.raw.imydrivers), null);
	            	list.add(site);
	            	site = webClient.makeSiteWithoutUrl("1163", "驱动之家核心硬件", "", "http://rss.mydrivers.com/rss.aspx?cid=1", getRaw(R.raw.imydrivers), null);
	            	list.add(site);
	            	site = webClient.makeSiteWithoutUrl("1162", "驱动之家软件新闻", "", "http://rss.mydrivers.com/rss.aspx?cid=8", getRaw(R.raw.imydrivers), null);
	            	list.add(site);
	        	} else if(sChannel.equals("360")) {
	            	Site site = webClient.makeSiteWithoutUrl("1152", "360安全播报", "", "http://shouji.360.cn/aqbb/aqbb_index.shtml", getRaw(R.raw.i360_cn), null);
	            	list.add(site);
	        	} else if(sChannel.equals("21cn")) {
	            	Site site = webClient.makeSiteWithoutUrl("1153", "21CN新闻", "", "http://3g.21cn.com/3g/news/index.jsp?from=mogu", getRaw(R.raw.i21cn), null);
	            	list.add(site);
	            	site = webClient.makeSiteWithoutUrl("1154", "21CN娱乐", "", "http://3g.21cn.com/3g/et/index.jsp?from=mogu", getRaw(R.raw.i21cn), null);
	            	list.add(site);
	            	site = webClient.makeSiteWithoutUrl("1155", "21CN财经", "", "http://3g.21cn.com/3g/finance/index.jsp?from=mogu", getRaw(R.raw.i21cn), null);
	            	list.add(site);
	        	}
	        }
	        // Both "zh_CN" and plain "zh" get the same set, and "zh_TW" gets its own.
	        if(Utils.sLang.equals("zh_CN")||Utils.sLang.equals("zh")){
	            Site site = webClient.makeSiteWithoutUrl("3", "谷歌资讯", "", "http://news.google.com.hk/?r=cn&ned=cn&hl=zh-CN&vanilla=1", getRaw(R.raw.igoogle), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("2", "cnBeta新闻", "娱乐", "http://cnbeta.com/", getRaw(R.raw.icnbeta), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("155", "Engadget\u763e科技", "科技", "http://cn.engadget.com/rss.xml", getRaw(R.raw.iengadget_cn), null);
	            list.add(site);
				site = webClient.makeSiteWithoutUrl("40", "糗事百科", "", "http://feeds.example/rn.php?version=1_0&action=fakerss&rss=qiushibaike", getRaw(R.raw.iqiushibaike), null);
				list.add(site);
	            site = webClient.makeSiteWithoutUrl("41", "新浪新闻", "", "http://www.sina.com.cn/", getRaw(R.raw.isina), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("176", "腾讯娱乐", "", "http://ent.qq.com/", getRaw(R.raw.ient_qq), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("78", "新浪社会", "社会新闻", "http://news.sina.com.cn/society/", getRaw(R.raw.isina), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("146", "网易财经", "财经", "http://money.163.com/", getRaw(R.raw.i163), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("87", "天涯杂谈-天涯", "论坛", "http://www.tianya.cn/publicforum/articleslist/0/free.shtml", getRaw(R.raw.itianya), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("1143", "新浪NBA", "论坛", "http://data.3g.sina.com.cn/api/index.php?wm=9220_0004&cid=13", getRaw(R.raw.isina), null);
	            list.add(site);
	        }else if (Utils.sLang.equals("zh_TW")){
	            Site site = webClient.makeSiteWithoutUrl("307", "總覽-鉅亨新聞", "總覽", "http://news.cnyes.com/RSS/rollnews", getRaw(R.raw.inews_cn), null);
	            list.add(site);           
	            site = webClient.makeSiteWithoutUrl("311", "要聞港聞-東方日報", "本地/兩岸", "http://orientaldaily.on.cc/cnt/news/", getRaw(R.raw.ion_cc), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("312", "時事-鉅亨新聞", "國際", "http://news.cnyes.com/RSS/event", getRaw(R.raw.inews_cn), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("318", "\u5a1b樂-明報", "\u5a1b樂", "http://www.mingpaoweekly.com/news/news.php", getRaw(R.raw.imingpaoweekly), null);
	            list.add(site);
	        } else {//US
	            Site site = webClient.makeSiteWithoutUrl("296", "Engadget", "Tech and Science", "http://www.engadget.com/", getRaw(R.raw.iengadget), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("343", "Top Stories-Google News U.S.", "News", "http://news.google.com/news?pz=1&ned=us", getRaw(R.raw.igoogle), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("869", "World - Yahoo!", "World", "http://rss.news.yahoo.com/rss/world", getRaw(R.raw.iyahoo), null);
	            list.add(site);
	            site = webClient.makeSiteWithoutUrl("906", "Home - Drudge Report", "News", "http://www.drudgereport.com/", getRaw(R.raw.idrudgetreport), null);
	            list.add(site);
	        }
    	} catch(Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
    	return list;
    }
    
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static FavoriteManager instance = new FavoriteManager();
    protected static FavoriteManager getInstance() {
    	return instance;
    }
    private FavoriteManager() {
    	
    }

    /**
     * Name-to-id table used only by the version 0 migration, where old preference names are looked
     * up by exact match; when a name is put twice, the HashMap keeps the id from the later put.
     */
    private void loadSiteNameToIdData(HashMap<String, String> map) {
    	map.put("凤凰教育网", "1");
    	map.put("cnBeta新闻", "2");
    	map.put("谷歌新闻", "3");
    	map.put("新浪新闻", "4");
    	map.put("网易新闻", "5");
    	map.put("搜狐新闻", "6");
    	map.put("人民网", "7");
    	map.put("百度新闻", "8");
    	map.put("腾讯新闻", "9");
    	map.put("中国新闻网", "10");
    	map.put("环球网", "11");
    	map.put("新华网", "12");
    	map.put("联合早报", "13");
    	map.put("路透中文网", "14");
    	map.put("中国网", "15");
    	map.put("中华网军事", "16");
    	map.put("新浪军事", "17");
    	map.put("网易军事", "18");
    	map.put("铁血军事", "19");
    	map.put("凤凰网军事", "20");
    	map.put("国防部", "21");
    	map.put("东方财富", "22");
    	map.put("金融界", "23");
    	map.put("华尔街日报", "24");
    	map.put("新浪财经", "25");
    	map.put("证券之星", "26");
    	map.put("百度财经", "27");
    	map.put("腾讯财经", "28");
    	map.put("太平洋电脑网", "29");
    	map.put("中关村在线", "30");
    	map.put("Washington Post", "32");
    	map.put("Los Angeles Times", "33");
    	map.put("Chicago Tribune", "34");
    	map.put("USA Today", "35");
    	map.put("聚焦世博专题", "36");
    	map.put("世博服务指南", "37");
    	map.put("OPPO活动", "38");
    	map.put("糗事百科", "40");
    	map.put("天涯论坛", "47");
    	map.put("凤凰网", "48");
    	map.put("新浪新闻滚动", "49");
    	map.put("天涯杂谈", "87");
    	map.put("天涯娱乐八卦", "88");
    	map.put("天涯感情天地", "89");
    	map.put("猫扑幽默搞笑", "90");
    	map.put("安卓网资讯", "91");
    	map.put("机锋网软件下载", "92");
    	map.put("新浪博客-韩寒", "94");
    	map.put("月光博客", "95");
    	map.put("新浪财经博客", "96");
    	map.put("新浪文化博客", "97");
    	map.put("美女贴图-华声论坛", "98");
    	map.put("搞笑图库-华声论坛", "99");
    	map.put("阳光™正妹-城中至潮网", "100");
    	map.put("MM写真-武当休闲山庄", "101");
    	map.put("内衣泳装-武当休闲山庄", "102");
    	map.put("新浪图片博客", "103");
    	map.put("京华论坛 » 养眼贴图", "105");
    	map.put("mop图片区", "106");
    	map.put("首页VIP/MP-MOKO!美空", "107");
    	map.put("清凉美女-美女19写真网", "109");
    	map.put("南方报业网", "114");
    	map.put("南方周末", "115");
    	map.put("上海商报", "116");
    	map.put("半岛都市报", "117");
    	map.put("羊城晚报", "118");
    	map.put("新快报", "119");
    	map.put("东方早报", "120");
    	map.put("理财周刊", "121");
    	map.put("钱江晚报", "122");
    	map.put("大连日报", "123");
    	map.put("扬子晚报", "124");
    	map.put("天津日报", "126");
    	map.put("华西都市报", "127");
    	map.put("经济日报", "128");
    	map.put("金陵晚报", "129");
    	map.put("今晚报", "130");
    	map.put("辽沈晚报", "131");
    	map.put("每日新报", "132");
    	map.put("南方都市报", "133");
    	map.put("都市快报", "134");
    	map.put("楚天都市报", "135");
    	map.put("北京日报", "137");
    	map.put("北京青年报", "138");
    	map.put("人民日报", "139");
    	map.put("广州日报", "140");
    	map.put("齐鲁晚报", "141");
    	map.put("解放日报", "142");
    	map.put("参考消息", "143");
    	map.put("时代周报", "144");
    	map.put("英国金融时报中文网", "148");
    	map.put("财经网", "149");
    	map.put("搜狐财经滚动", "150");
    	map.put("和讯网", "151");
    	map.put("新浪美股滚动", "152");
    	map.put("新浪港股滚动", "153");
    	map.put("新浪A股滚动", "154");
    	map.put("Engadget 中国版", "155");
    	map.put("中关村在线", "156");
    	map.put("泡泡网", "157");
    	map.put("IT168网", "158");
    	map.put("科学松鼠会", "159");
    	map.put("草根网", "160");
    	map.put("对牛乱弹琴", "163");
    	map.put("搜狐IT滚动", "164");
    	map.put("捕风捉影 | 极客乐园", "165");
    	map.put("新浪科技滚动", "166");
    	map.put("新浪体育", "167");
    	map.put("搜狐体育", "168");
    	map.put("NBA 中文网", "169");
    	map.put("虎扑体育", "170");
    	map.put("网易体育", "171");
    	map.put("体坛网", "172");
    	map.put("虎扑新闻留言中心", "173");
    	map.put("新浪体育滚动", "174");
    	map.put("新浪娱乐", "175");
    	map.put("腾讯娱乐", "176");
    	map.put("E视网娱乐", "177");
    	map.put("百度娱乐", "178");
    	map.put("搜狐娱乐", "179");
    	map.put("天涯娱乐八卦", "180");
    	map.put("网易娱乐", "181");
    	map.put("凤凰网娱乐", "182");
    	map.put("新浪娱乐滚动", "183");
    	map.put("瑞丽", "184");
    	map.put("亲子部落", "185");
    	map.put("OL女人志", "186");
    	map.put("太平洋女性", "187");
    	map.put("美容护肤", "188");
    	map.put("穿衣打扮", "189");
    	map.put("汽车新闻-易车网", "202");
    	map.put("汽车-新浪", "206");
    	map.put("新浪军事滚动", "221");
    	map.put("电玩玩家网", "222");
    	map.put("多玩游戏网", "223");
    	map.put("17173游戏网", "224");
    	map.put("北京今日团购集合", "225");
    	map.put("杭州今日团购集合", "226");
    	map.put("上海今日团购集合", "227");
    	map.put("广州今日团购集合", "228");
    	map.put("南京今日团购集合", "229");
    	map.put("武汉今日团购集合", "230");
    	map.put("深圳今日团购集合", "231");
    	map.put("成都今日团购集合", "232");
    	map.put("厦门今日团购集合", "233");
    	map.put("我的新浪微博", "240");
    	map.put("我的开心网", "241");
    	map.put("39健康网", "242");
    	map.put("搜狐健康", "243");
    	map.put("穷游网", "244");
    	map.put("搜狐旅游频道", "245");
		map.put("ニュースランキング-読売新聞", "246");
		map.put("毎日\uff4a\uff50-ニュース速報（総合）-毎日新聞のニュース", "247");
		map.put("ホーム-日本経済新聞", "248");
		map.put("ホーム-MSN産経ニュース", "249");
		map.put("注目-MSN産経ニュース", "250");
		map.put("ホーム-時事通信社", "251");
		map.put("ホーム-朝日新聞社", "252");
		map.put("가정-아시아경제", "253");
		map.put("가정-씨네21", "254");
		map.put("가정-매일경제", "255");
		map.put("가정-바른언론 빠른뉴스", "256");
		map.put("가정-서울신문", "257");
		map.put("가정-1등 인터넷뉴스 조선닷컴", "258");
		map.put("가정-동아닷컴", "259");
		map.put("가정-첫 인터넷 신문", "260");
		map.put("Actualités-Le Figaro", "266");
		map.put("Accueil-Le Monde.fr", "267");
		map.put("Accueil-AFP.com", "268");
		map.put("Accueil-Yahoo! France", "269");
		map.put("Virgule Flux-Magazine ELLE", "271");
		map.put("Famosos-hola.com", "273");
		map.put("Titulares de portada-ELPAÍS.com", "274");
		map.put("Portada-elmundo.es", "275");
		map.put("ABC. Noticias de España y del mundo - ABC.es", "276");
		map.put("要聞港聞-東方日報", "277");
		map.put("兩岸國際-東方日報", "278");
		map.put("財經-東方日報", "279");
		map.put("\u5a1b樂-東方日報", "280");
		map.put("明報\u5a1b樂", "281");
		map.put("MSN\u5a1b樂", "282");
		map.put("MSN新聞", "283");
		map.put("Engadget中文版", "284");
		map.put("Chinadaily", "285");
		map.put("BBC", "286");
		map.put("CNN", "287");
		map.put("Foxnews", "288");
		map.put("The Guardian", "289");
		map.put("New York Daily News", "290");
		map.put("Reuters", "291");
		map.put("Yahoo! News", "292");
		map.put("CNNMoney.com", "293");
		map.put("Yahoo! Finance", "294");
		map.put("techcrunch", "295");
		map.put("Engadget", "296");
		map.put("Gizmodo", "297");
		map.put("Kotaku", "298");
		map.put("LinuxDevices", "299");
		map.put("The Register", "300");
		map.put("Wired.com", "301");
		map.put("Business Week", "302");
		map.put("Car and Driver", "303");
		map.put("The Economist", "304");
		map.put("The New Yorker", "305");
	}
    
}
