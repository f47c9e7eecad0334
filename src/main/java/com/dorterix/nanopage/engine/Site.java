/*
 * Site models one content source: it holds identity and display fields, builds its page URL lazily
 * through the registered ApiUrlMaker, and fetches its list page through a LinkSnippet. It keeps a
 * per-site list of cached snippets that is loaded from the SuperCacheManager on first use, changed
 * in memory with a dirty flag, and written back only by backupCachedItems. It also downloads an
 * offline zip with progress reports to an optional listener that may abort, then unpacks and
 * validates it, and can later delete the unpacked directory. Collaborators are looked up in
 * Registry by simple class name, so they must be registered before these methods run.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Unzip;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.InvalidOfflineFileException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.engine.exception.OfflineFileDownloadPathNotDefinedException;
import com.dorterix.nanopage.engine.supercache.SuperCacheEntry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Site {
    private static final String LOG_TAG = "Site";
    private static final String CACHED_ITEM_CACHE_KEY_PREFIX = "cache_";
    /**
     * When the cached list holds more than 30 entries, addCachedItem trims it to 20 before adding,
     * so the list grows to at most 31 entries.
     */
    private static final int CACHED_ITEMS_OVERFLOW_THRESHOLD = 30;
    private static final int MAX_CACHED_ITEMS = 20;
    protected String siteId = null;
    protected String siteName = null;
    protected String category = null;
    protected String url = null;
    protected String originalUrl = null;
    protected String logoUrl = null;
    protected String logoLocalPath = null;
    protected String offlineResultType = null;
    protected OfflineFileDownloadProgressListener progressListener = null;
    protected LinkSnippetListPage cachedItems = null;
    /**
     * Set by addCachedItem and removeCachedItemByUrl; backupCachedItems writes nothing while it is
     * false, and nothing here resets it after a save.
     */
    protected boolean cacheDirty = false;
    protected boolean isPicSite = false;
    protected boolean isReadAll = true;
    protected Date lastUpdateTime = null;
    protected String formattedUpdateTime = null;
    /**
     * Derived only from the "file:/" prefix of url, in the constructor and in setUrl; a null url
     * leaves it at its previous value.
     */
    protected boolean isOffline = false;

    private int visitCount = 0;
    private boolean isDirty = false;
    
    public int getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }
    
    public Site(String id, String siteName, String category, String url, String originalUrl, String logoUrl, int visitCount) {
        this.siteId = id;
        this.siteName = siteName;
        this.category = category;
        this.url = url;
        this.originalUrl = originalUrl;
        this.logoUrl = logoUrl;
        this.visitCount = visitCount;
        
        // A null url is allowed: getUrl and the list-page methods build it later from originalUrl.
        if(url != null) {
            if(url.startsWith("file:/")) {
                isOffline = true;
            } else {
                isOffline = false;
            }
        }
    }
    
    public Site(String id, String siteName, String category, String url, String originalUrl, String logoUrl) {
        this(id, siteName, category, url, originalUrl, logoUrl, 0);
    }

    public void setUrl(String url) {
        this.url = url;
        if(url != null) {
            if(url.startsWith("file:/")) {
                isOffline = true;
            } else {
                isOffline = false;
            }
        }
    }
    
    public String getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * Builds the URL once from originalUrl through the registered ApiUrlMaker and stores it in
     * url, so later calls return the stored value without another lookup.
     */
    public String getUrl() throws NoServerAvailableException, EngineNotInitedException, IOException {
        if (url == null) {
        	ApiUrlMaker apiUrlMaker;
            apiUrlMaker = (ApiUrlMaker)Registry.get(ApiUrlMaker.class.getSimpleName());
            url = apiUrlMaker.makePageUrl(originalUrl);
        }
        return url;
    }

    public String getCategory() {
        return category;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String url) {
        originalUrl = url;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
    
    public boolean getIsPicSite() {
        return isPicSite;
    }
    
    public boolean getIsOffline() {
        return isOffline;
    }

    /**
     * The first call loads the list from the cache store; later calls return the same in-memory
     * object, so edits made through it stay visible until backupCachedItems saves them.
     */
    public LinkSnippetListPage getCachedLinkSnippetList() throws IOException {
        if (cachedItems == null) {
            cachedItems = restoreCachedItems();
        }
        return cachedItems;
    }

    public boolean removeCachedItemByUrl(String url) {
        if (cachedItems == null) {
            cachedItems = restoreCachedItems();
        }
        // The list is marked dirty even when no snippet matches, so a later backup rewrites the
        // stored copy.
        cacheDirty = true;
        return cachedItems.removeSnippetByUrl(url);
    }

    /**
     * Adds a snippet unless one with an equal URL is already present; the dirty flag and any
     * trimming apply even when the item turns out to be a duplicate and is not added.
     */
    public void addCachedItem(LinkSnippet item) {
        if (cachedItems == null) {
            cachedItems = restoreCachedItems();
        }
        // Trimming runs before the new item is added: with 31 entries the list is cleaned to 20
        // and then becomes 21, while with exactly 30 nothing is trimmed and the list reaches 31.
        if (cachedItems.size() > CACHED_ITEMS_OVERFLOW_THRESHOLD) {
            cachedItems.cleanList(MAX_CACHED_ITEMS);
        }
        cacheDirty = true;
        for (int i = 0; i < cachedItems.getSnippetCount(); i++) {
            String url = cachedItems.getSnippet(i).getUrl();
            // A stored snippet with a null URL never counts as a match, so an item is still added
            // when only such snippets are present.
            if (url != null && url.equals(item.getUrl())) {
                return;
            }
        }
        cachedItems.addSnippet(item);
    }

    /**
     * Always returns a non-null list: an empty page when no cache manager is registered, no entry
     * exists under "cache_" plus the original URL, or the bytes cannot be decoded.
     */
    public LinkSnippetListPage restoreCachedItems() {
        SuperCacheManager scm = (SuperCacheManager) Registry.get(SuperCacheManager.class.getSimpleName());
        LinkSnippetListPage list = null;
        if (scm != null) {
            String key = CACHED_ITEM_CACHE_KEY_PREFIX + getOriginalUrl();
            SuperCacheEntry entry = scm.getCache(key);
            if (entry != null) {
                String jsonString = null;
                try {
                    // "UTF8" is a supported charset alias in Java, so the catch only guards the
                    // checked exception and leaves jsonString null, which yields an empty list.
                    jsonString = new String(entry.data, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "can not decode cached data");
                    e.printStackTrace();
                }
                if (jsonString == null) {
                    list = new LinkSnippetListPage(getOriginalUrl(), 0, "", siteName, "");
                } else {
                    list = LinkSnippetListPage.deserializeListPage(jsonString);
                    // The current site name overwrites the stored one so the restored page shows
                    // the name the site has now.
                    list.siteName = siteName;
                }
            } else {
                // no cache entry for this site yet, treat as empty cache
                list = new LinkSnippetListPage(getOriginalUrl(), 0, "", siteName, "");
            }
        } else {
            list = new LinkSnippetListPage(getOriginalUrl(), 0, "", siteName, "");
        }
        return list;
    }
    
    /**
     * Before the list is loaded, this only asks the cache manager whether the key exists, avoiding
     * deserialization; once loaded, the in-memory size decides. Without a manager and without a
     * loaded list the answer is false.
     */
    public boolean hasCachedItems() {
        boolean result = false;
        if (cachedItems == null) {
            SuperCacheManager scm = (SuperCacheManager) Registry.get(SuperCacheManager.class.getSimpleName());
            if (scm != null) {
                String cacheKey = CACHED_ITEM_CACHE_KEY_PREFIX + getOriginalUrl();
                result = scm.isCached(cacheKey);
            } 
        } else {
            result = (cachedItems.size() != 0);
        }
        return result;
    }

    /**
     * Saves the in-memory list only when it was loaded and changed; an empty list removes the
     * stored entry instead of saving an empty one.
     */
    public void backupCachedItems() {
        if(!cacheDirty || cachedItems == null) {
            return;
        }
        SuperCacheManager scm = (SuperCacheManager) Registry.get(SuperCacheManager.class.getSimpleName());
        if (scm != null) {
            String key = CACHED_ITEM_CACHE_KEY_PREFIX + getOriginalUrl();
            if (cachedItems == null) {
                return;
            }
            if (cachedItems.size() != 0) {
                String jsonString = LinkSnippetListPage.serializeListPage(cachedItems);
                SuperCacheEntry entry = new SuperCacheEntry();
                entry.key = key;
                entry.data = jsonString.getBytes();
                // The expiry is now plus ten days: 3600 × 24 × 10 × 1000 = 864,000,000 ms.
                scm.saveCache(key, entry,
                        (System.currentTimeMillis() + (3600 * 24 * 10 * 1000L)), 0);
            } else {
                scm.remove(key);
            }
        } else {
            Log.e(LOG_TAG, "backup super cache manager is not initialized");
        }
    }

    /**
     * Builds the URL if needed, wraps it in a LinkSnippet, and returns its target resource only
     * when that is a LinkSnippetListPage; any other resource is logged and a null or non-list
     * result ends in InvalidServerResponseException.
     */
    public LinkSnippetListPage getLinkSnippetListPage() throws IOException, InvalidServerResponseException,
            NoServerAvailableException, EngineNotInitedException {

    	ApiUrlMaker apiUrlMaker;
        if (url == null) {
            apiUrlMaker = (ApiUrlMaker)Registry.get(ApiUrlMaker.class.getSimpleName());
            url = apiUrlMaker.makePageUrl(originalUrl);
        }
        LinkSnippet snippet = new LinkSnippet(url, siteName);
        snippet.setSiteName(siteName);
        // Local file targets need the offline result type so the snippet can read the unpacked
        // content in the right format.
        if(url.startsWith("file:/")) {
            snippet.setOfflineResultType(offlineResultType);
        }
        // Records the target URL in TrafficCounter with a reading label and the site name before
        // the fetch.
        TrafficCounter.getInstance().addLabel(snippet.getTargetUrl(), "阅读", siteName);
        HtmlResource resource = snippet.getTargetResource();
        if (resource instanceof LinkSnippetListPage) {
            return (LinkSnippetListPage) resource;
        } else if (resource != null) {
            Log.e(LOG_TAG, resource.getHtmlContent());
        }
        throw new InvalidServerResponseException("Fail to parse server response, bad format.");
    }

    /**
     * Downloads the site's zip to <offline path>/<siteId>.zip, unpacks it into the same directory
     * and checks the result; for path "/sd/off" and id "42" the zip is "/sd/off/42.zip" and the
     * content ends up in "/sd/off/42". An abort from the listener deletes the partial zip and
     * returns normally, without an exception.
     */
    public void downloadOfflineFile(int headlineCount, boolean withImage)
            throws NoServerAvailableException, OfflineFileDownloadPathNotDefinedException, IOException,
            InvalidOfflineFileException, EngineNotInitedException {
        ApiUrlMaker apiUrlMaker = (ApiUrlMaker)Registry.get(ApiUrlMaker.class.getSimpleName());
        if (apiUrlMaker == null) {
            throw new NoServerAvailableException("No Server Avaiable.");
        }
        String downloadUrl = apiUrlMaker.makeOfflineFileUrl(siteId, headlineCount, withImage);
        Log.d(LOG_TAG, "download offline file from " + downloadUrl);
        
        TrafficCounter.getInstance().addLabel(downloadUrl, "离线下载", siteName);
        String filePath = null;
        DataFetchProfile fileDownloadProfile = (DataFetchProfile)Registry.get(
                DataFetchProfile.class.getSimpleName());
        if(fileDownloadProfile != null && fileDownloadProfile.getOfflineFileDownloadPath() != null) {
            filePath = fileDownloadProfile.getOfflineFileDownloadPath() + "/" + siteId + ".zip";
        } else {
            throw new OfflineFileDownloadPathNotDefinedException("No Server Avaiable.");
        }

        Log.d(LOG_TAG, "download file request url is " + url);
        String offlineFileLocalPath = null;
        try {
            InputStream inputStream;
            long contentLength = -1;
            
            HttpGet httpGet = new HttpGet(downloadUrl);
            // authenticate the download request.
            httpGet.addHeader(apiUrlMaker.makeAuthHeader(true));
            HttpResponse response = HttpAccess.getHttpClient().execute(httpGet);
            Header clHeader = response.getFirstHeader("Content-Length");
            // A missing or non-numeric Content-Length leaves contentLength at -1, meaning unknown
            // size for both the progress step and the listener.
            if(clHeader != null) {
                try {
                    contentLength = Long.valueOf(clHeader.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            HttpAccess.logTraffic(downloadUrl, httpGet, response, contentLength);
            int respCode = response.getStatusLine().getStatusCode();
            // A 404 or 410 becomes FileNotFoundException and any other status of 400 or above
            // becomes IOException; both propagate before the local file is opened.
            if (respCode >= 400) {
                if(respCode == 404 || respCode == 410) {
                    throw new FileNotFoundException(downloadUrl);
                }
                throw new IOException("Server returned HTTP response code: " + respCode
                        + " for URL: " + downloadUrl);
            }
            inputStream = response.getEntity().getContent();
            long recvBytes = 0;
            long progressStep = 0;
            // Aims for about 20 progress reports, at most 100 KiB apart: 1,000,000 bytes gives a
            // step of 50,000, while 5,000,000 bytes or an unknown length gives 102,400.
            if(contentLength > 0 && (contentLength / 20) <= (100 * 1024)) {
                progressStep = (contentLength / 20);
            } else {
               progressStep = 100 * 1024;
            }
            long lastProgressUpdatePostion = recvBytes;
            // The first report at zero bytes lets the listener abort before any file is written.
            notifyDownloadProgress(recvBytes, contentLength);
            FileOutputStream fileStream = new FileOutputStream(filePath);
            try {
                byte[] buffer = new byte[10 * 1024];
                int deltaLen;
                while ((deltaLen = inputStream.read(buffer)) > 0) {
                    fileStream.write(buffer, 0, deltaLen);
                    recvBytes += deltaLen;
                    // A report also fires on the exact final byte so the listener sees the
                    // transfer complete even when the last step is short.
                    if((recvBytes - lastProgressUpdatePostion) >= progressStep || recvBytes == contentLength) {
                        notifyDownloadProgress(recvBytes, contentLength);
                        lastProgressUpdatePostion = recvBytes;
                    }
                }
            } finally {
                // The stream is closed even when the listener aborts mid-transfer, so the partial
                // file can be deleted in the catch below.
                fileStream.close();
            }
            offlineFileLocalPath = filePath;
        } catch (AbortDownloadException e) {
            Log.d(LOG_TAG, "abort download " + e.getMessage());
            File f = new File(filePath);
            if(f.exists()) {
                f.delete();
            }
            return;
        }
        String offlineFilePath;
        try{
            // Any earlier unpacked directory for this site is removed first so files from an older
            // download do not mix with the new ones.
            File od = new File(fileDownloadProfile.getOfflineFileDownloadPath() + "/" + getSiteId());
            if(od.exists()) {
                Utils.deleteDirectory(od);
            }
            Unzip.unzip(offlineFileLocalPath, fileDownloadProfile.getOfflineFileDownloadPath());
            // Expects the archive to unpack into a directory named like the zip without ".zip",
            // that is, after the site id.
            offlineFilePath = offlineFileLocalPath.substring(0, offlineFileLocalPath.lastIndexOf(".zip"));
            File metaFileDir = new File(offlineFilePath);
            // An invalid result throws InvalidOfflineFileException, and the unpacked directory is
            // left in place.
            if(!OfflineModeHelper.isValidOfflineFile(metaFileDir)){
                throw new InvalidOfflineFileException("The offline file is invalid, can't found meta file or bad meta file.");
            }
        } finally {
            // The zip is deleted whether unpacking and validation succeed or throw.
            File f = new File(offlineFileLocalPath);
            if(f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Returns true and stores the local path only after a successful download. A null targetPath
     * picks a file name in the configured image directory and passes true to downloadFile; without
     * a logoUrl, without that directory or on any caught failure it returns false.
     */
    public boolean downloadLogo(String targetPath, boolean overwrite) {
        String filepath = targetPath;
        if (logoUrl != null) {
            try {
                if (targetPath == null) {
                    DataFetchProfile fileDownloadProfile = (DataFetchProfile)Registry.get(
                            DataFetchProfile.class.getSimpleName());
                    if(fileDownloadProfile != null && fileDownloadProfile.getImageDownloadPath() != null) {
                        filepath = makeLogoLocalPath(fileDownloadProfile.getImageDownloadPath());
                    } else {
                        Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
                        return false;
                    }
                    filepath = HttpAccess.downloadFile(logoUrl, filepath, true, overwrite);
                } else {
                    filepath = HttpAccess.downloadFile(logoUrl, filepath, false, overwrite);
                }
                logoLocalPath = filepath;
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The directory is joined to the name without a separator, so it must end with one: "/img/"
     * gives "/img/<md5 of logoUrl>_logo".
     */
    protected String makeLogoLocalPath(String dir) {
        StringBuilder sb = new StringBuilder(dir);
        sb.append(Utils.md5(logoUrl)).append("_logo");
        return sb.toString();
    }

    public String getLogoLocalPath() {
        return logoLocalPath;
    }

    public String setLogoLocalPath(String logoPath) {
        return logoLocalPath = logoPath;
    }
    
    protected void setOfflineResultType(String resultType) {
        offlineResultType = resultType; 
    }
    
    /**
     * The "chtml" result type marks an offline download that includes images.
     */
    public boolean isOfflineFileIncludeImage() {
        return (offlineResultType != null && offlineResultType.equals("chtml")); 
    }
    
    /**
     * Deletes the whole directory that holds the local page file, not just the file, and reports
     * success only when that directory no longer exists. It returns false for non-offline sites
     * and for a url that is not a valid URI.
     */
    public boolean deleteOfflineFile() {
        boolean result = false;
        if(!isOffline) {
            Log.e(LOG_TAG, "url not stat with file:/, is it a offline site ? ");
            return false;
        }
        try {
            File f = new File(new URI(url));
            f = f.getParentFile();
            Utils.deleteDirectory(f);
            result = !f.exists();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }
    
    public void setIsReadAll(boolean isReadAll) {
        this.isReadAll = isReadAll;
    }
    
    public boolean getIsReadAll() {
        return isReadAll;
    }
    
    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    
    public String getFormattedUpdateTime() {
        return formattedUpdateTime;
    }
    
    public void setFormattedUpdateTime(String lastUpdateTime) {
        this.formattedUpdateTime = lastUpdateTime;
    }

    /**
     * get the page url of linksnippetlistpage
     * this method can avoid to load page 
     * 
     * @return null If target is local file
     * @throws IOException
     * @throws NoServerAvailableException
     * @throws EngineNotInitedException
     */
    public String getLinkSnippetListPageUrl() throws NoServerAvailableException, EngineNotInitedException, IOException {
        // Also records the traffic label; for a local "file:/" target it returns null instead of a
        // remote URL, without loading any page.
        ApiUrlMaker apiUrlMaker;
        if (url == null) {
            Log.d(LOG_TAG, "make url in getLinkSnippetListPage()");
            apiUrlMaker = (ApiUrlMaker)Registry.get(ApiUrlMaker.class.getSimpleName());
            url = apiUrlMaker.makePageUrl(originalUrl);
        }
        LinkSnippet snippet = new LinkSnippet(url, siteName);
        snippet.setSiteName(siteName);
        TrafficCounter.getInstance().addLabel(snippet.getTargetUrl(), "阅读", siteName);
        return url.startsWith("file:/") ? null : snippet.getTargetUrl();
    }
    
    /**
     * Parses bytes that were already fetched into a resource, passing the expiry and ETag along,
     * and accepts only a LinkSnippetListPage like getLinkSnippetListPage does.
     */
    public LinkSnippetListPage getLinkSnippetListPageFromByteArray(
            String url, byte[] data,  long expires, String etag)
            throws IOException, InvalidServerResponseException, NoServerAvailableException, EngineNotInitedException {
        LinkSnippet snippet = new LinkSnippet(url, siteName);
        snippet.setSiteName(siteName);
        HtmlResource resource = snippet.makeResourceFromByteArray(url, data, expires, etag);
        if (resource instanceof LinkSnippetListPage) {
            return (LinkSnippetListPage) resource;
        }
        Log.e(LOG_TAG, "Not a LinkSnippetListPage, url: " + url);
        if (resource != null) {
            Log.e(LOG_TAG, resource.getHtmlContent());
        }
        throw new InvalidServerResponseException("Fail to parse server response, bad format.");
    }
    
    /**
     * Without a listener this does nothing; a listener stops the download by throwing
     * AbortDownloadException, which downloadOfflineFile catches.
     */
    protected void notifyDownloadProgress(long recvLen, long totleLen) throws AbortDownloadException {
        if(progressListener != null) {
            progressListener.onProgress(getSiteId(), recvLen, totleLen);
        }
    }

    public void setOfflineFileDownloadProgressListener(OfflineFileDownloadProgressListener listener) {
        progressListener = listener;
    }
    
    /**
     * Receives the site id, the bytes received so far and the total, which is -1 when the length
     * is unknown.
     */
    public interface OfflineFileDownloadProgressListener {
        public void onProgress(String siteId, long recvLen, long totleLen) throws AbortDownloadException;
    }

    /**
     * Sorts sites by visitCount in descending order: for 5 and 3 visits it returns -1, so the site
     * with 5 comes first; equal counts return 0.
     */
    public final static Comparator<Site> visitCountComparator = new Comparator<Site>() {
        @Override
        public int compare(Site i1, Site i2) {
            int vc1 = i1.visitCount;
            int vc2 = i2.visitCount;
            // reverse order for hot sites
            if (vc1 > vc2) {
                return -1;
            } else if(vc1 < vc2) {
                return 1;
            } else {
                return 0;
            }
        }
    };
}
