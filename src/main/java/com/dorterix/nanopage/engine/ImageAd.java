/*
 * Describes one image ad: the image URL, a title, an optional target URL, and a local file path
 * that is set later. The target URL stays null with the two-argument constructor. Only the local
 * path has a setter, and the expiration has none and starts at 0.
 */
package com.dorterix.nanopage.engine;

public class ImageAd {

    protected String mImageUrl = null;
    protected String mAdUrl = null;
    protected String mTitle = null;
    protected String mLocalPath = null;
    protected long mExpiration = 0;

    public ImageAd(String imageUrl, String title) {
        super();
        this.mImageUrl = imageUrl;
        this.mTitle = title;
    }

    public ImageAd(String imageUrl, String title, String adUrl) {
        super();
        this.mImageUrl = imageUrl;
        this.mTitle = title;
        this.mAdUrl = adUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getLocalpath() {
        return mLocalPath;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public void setLocalPath(String localPath) {
        this.mLocalPath = localPath;
    }
}
