/*
 * A LinkSnippet that also carries an ad type, external link or article with external as the
 * default, and an expiry date that stays null until set.
 */
package com.dorterix.nanopage.engine;

import java.util.Date;

public class AdLinkSnippet extends LinkSnippet {
    public final static int AD_TYPE_EXTERNAL = 1;
    public final static int AD_TYPE_ARTICLE = 2;
    /**
     * Holds AD_TYPE_EXTERNAL or AD_TYPE_ARTICLE; setAdType does not check the value.
     */
    protected int adType = AD_TYPE_EXTERNAL;
    protected Date adExpire = null;

    public AdLinkSnippet(String url, String title) {
        super(url, title);
    }

    public AdLinkSnippet(String url, String title, String summary) {
        super(url, title, summary);
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public Date getAdExpire() {
        return adExpire;
    }

    public void setAdExpire(Date adExpire) {
        this.adExpire = adExpire;
    }

}
