/*
 * Bundles the options that tell a fetch what to retrieve: whether summaries and thumbnails are
 * wanted, whether link and image snippet thumbnails are downloaded, and the local paths for images
 * and offline files. The no-argument constructor turns every option off and leaves both paths
 * null. The full constructor sets all six at once, and each option also has its own getter and
 * setter.
 */
package com.dorterix.nanopage.engine;

public class DataFetchProfile {

    private boolean needSummary = false;
    private boolean needThumbnail = false;
    private boolean downloadLinkSnippetThumbnail = false;
    private boolean downloadImageSnippetThumbnail = false;

    /**
     * A null path means no location has been given; nothing in this class fills one in.
     */
    private String imageDownloadPath = null;
    private String offlineFileDownloadPath = null;

    public DataFetchProfile() {
        this.needSummary = false;
        this.needThumbnail = false;
        this.imageDownloadPath = null;
        this.offlineFileDownloadPath = null;
        this.downloadLinkSnippetThumbnail = false;
        this.downloadImageSnippetThumbnail = false;
    }

    /**
     * Argument order matters: the two download flags come before the two paths, and
     * downloadLinkThumbnail sets downloadLinkSnippetThumbnail.
     */
    public DataFetchProfile(boolean needSummary, boolean needThumbnail,
            boolean downloadLinkThumbnail, boolean downloadImageThumbnail,
            String imageDownloadPath, String offlineFileDownloadPath) {
        super();
        this.needSummary = needSummary;
        this.needThumbnail = needThumbnail;
        this.imageDownloadPath = imageDownloadPath;
        this.offlineFileDownloadPath = offlineFileDownloadPath;
        this.downloadLinkSnippetThumbnail = downloadLinkThumbnail;
        this.downloadImageSnippetThumbnail = downloadImageThumbnail;
    }

    public String getOfflineFileDownloadPath() {
        return offlineFileDownloadPath;
    }

    public void setOfflineFileDownloadPath(String offlineFileDownloadPath) {
        this.offlineFileDownloadPath = offlineFileDownloadPath;
    }

    public String getImageDownloadPath() {
        return imageDownloadPath;
    }

    public void setImageDownloadPath(String imageDownloadPath) {
        this.imageDownloadPath = imageDownloadPath;
    }

    public boolean isNeedSummary() {
        return needSummary;
    }

    public void setNeedSummary(boolean needSummary) {
        this.needSummary = needSummary;
    }

    /**
     * needThumbnail is independent of the two download flags; no setter changes another option.
     */
    public boolean isNeedThumbnail() {
        return needThumbnail;
    }

    public void setNeedThumbnail(boolean needThumbnail) {
        this.needThumbnail = needThumbnail;
    }

    public boolean isDownloadLinkSnippetThumbnail() {
        return downloadLinkSnippetThumbnail;
    }

    public void setDownloadLinkSnippetThumbnail(boolean downloadThumbnail) {
        this.downloadLinkSnippetThumbnail = downloadThumbnail;
    }

    public boolean isDownloadImageSnippetThumbnail() {
        return downloadImageSnippetThumbnail;
    }

    public void setDownloadImageSnippetThumbnail(
            boolean downloadImageSnippetThumbnail) {
        this.downloadImageSnippetThumbnail = downloadImageSnippetThumbnail;
    }
}
