/*
 * Plain record for one saved item, with public fields and a type code from the TYPE_ constants.
 * The constructor takes the original site URL before the site URL, which is the order
 * ArticleCollectionManager.loadData passes its columns in.
 */
package com.i9i8.nanopage;

public class ArticleItem {
    
    public static final int TYPE_FEED = 0;
    public static final int TYPE_SITE = 1;
    public static final int TYPE_OFFLINE_SITE = 2;
    public static final int TYPE_ARTICLE = 3;
    public static final int TYPE_IMAGE = 4;
    
    public int type;
    public String siteId;
    public String siteName;
    public String siteOriginalUrl;
    public String siteUrl;
    public String title;
    public String url;

    public ArticleItem(int type, String siteId, String siteName, String siteOrigianlUrl, String siteUrl, String title, String url) {
	this.type = type;
	this.siteId = siteId;
	this.siteName = siteName;
	this.siteOriginalUrl = siteOrigianlUrl;
	this.siteUrl = siteUrl;
	this.title = title;
	this.url = url;
    }
}
