/*
 * Snippet is the abstract base for a linked item, holding its URL, title, thumbnail data, update
 * time and site name, while subclasses supply the linked resource through getTargetResource. The
 * original URL is derived lazily from the "url" query parameter of url when not set. A thumbnail
 * with a "file:/" URL is resolved to a readable local path; a remote one is downloaded into the
 * configured image directory under a name derived from the md5 of its URL.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public abstract class Snippet {
    private static final String LOG_TAG = "Snippet";

    protected String url = null;
    protected String title = null;
    protected String thumbnailUrl = null;
    /**
     * -1 marks an unknown size; nothing here assigns these, so any real size comes from
     * subclasses.
     */
    protected int thumbnailWidth  = -1;
    protected int thumbnailHeight = -1;
    protected String thumbnailLocalPath = null;
    protected Date updateTime = null;
    // taken from the "url" query parameter of url when not set
    protected String originalUrl = null;
    protected String siteName = null;
    
    protected Snippet(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        // The value is derived once and kept; if the query lookup yields null it is tried again on
        // the next call.
        if(originalUrl == null) {
            originalUrl = Utils.getQueryParam(url, "url");
        }
        return originalUrl;
    }
    
    public void setOriginalUrl(String url) {
        originalUrl = url;
    }
    
    public String getTitle() {
        return title;
    }

    public abstract Resource getTargetResource() throws IOException;

    /**
     * Resolves only local "file:/" thumbnails by stripping the six-character prefix and keeping
     * the path when the file is readable; a remote thumbnail returns null until downloadThumbnail
     * has stored its path.
     */
    public String getThumbnailLocalPath() {
        if(thumbnailUrl != null) {
            if(thumbnailLocalPath == null) {
                if(thumbnailUrl.startsWith("file:/")) {
                   File f = new File(thumbnailUrl.substring(6));
                   if(f.exists() && f.canRead()) {
                       thumbnailLocalPath = f.getAbsolutePath();
                   }
                }
            }
        }
        return thumbnailLocalPath;
    }
    
    public int getThumbnailWidth() {
        return thumbnailWidth;
    }
    
    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    
    public void setThumbnailUrl(String url) {
        thumbnailUrl = url;
    }

    public Date getUpdateTime() {
        return updateTime;
    }
    
    public void setUpdateTime(Date time) {
        updateTime = time;
    }
    
    /**
     * The directory is joined without a separator, so it must end with one, as in "/img/" plus the
     * md5 and "_thumb".
     */
    protected String makeThumbnailFilePath(String dir) {
        StringBuilder sb = new StringBuilder(dir);
        sb.append(Utils.md5(thumbnailUrl)).append("_thumb");
        return sb.toString();
    }

    /**
     * A local "file:/" thumbnail is only checked for readability, not copied. A remote one is
     * downloaded either to targetPath or, when targetPath is null, to a generated path in the
     * image directory, with true passed to downloadFile in that case. Returns false without a
     * thumbnail URL, without an image directory or on an I/O failure.
     */
    public boolean downloadThumbnail(String targetPath, boolean overwrite) {
        boolean result = false;
        String filepath = targetPath;
        if(thumbnailUrl != null) {
            if (thumbnailUrl.startsWith("file:/")) {
                File f = new File(thumbnailUrl.substring(6));
                if (f.exists() && f.canRead()) {
                    thumbnailLocalPath = f.getAbsolutePath();
                    return true;
                } else {
                    return false;
                }
            } else {
                try {
                    if(targetPath == null) {
                        DataFetchProfile fileDownloadProfile = (DataFetchProfile)Registry.get(
                                DataFetchProfile.class.getSimpleName());
                        if(fileDownloadProfile != null && fileDownloadProfile.getImageDownloadPath() != null) {
                            filepath = makeThumbnailFilePath(fileDownloadProfile.getImageDownloadPath());
                        } else {
                            Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
                            return false;
                        }
                    }
                    // Records the thumbnail download in TrafficCounter under a reading label and
                    // the snippet's site name.
                    TrafficCounter.getInstance().addLabel(thumbnailUrl, "阅读", getSiteName());
                    if(targetPath == null) {
                        filepath = HttpAccess.downloadFile(thumbnailUrl, filepath, true, overwrite);
                    } else {
                        filepath = HttpAccess.downloadFile(thumbnailUrl, filepath, false, overwrite);
                    }
                    thumbnailLocalPath = filepath;
                    result = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
}
