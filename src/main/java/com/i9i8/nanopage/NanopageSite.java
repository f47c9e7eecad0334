/*
 * Wraps an engine Site for list display together with a favourite flag and a position; toString
 * gives the site name for adapters, and identity is the site id.
 */
package com.i9i8.nanopage;

import com.dorterix.nanopage.engine.Site;

public class NanopageSite {
    Site site;
    boolean isFavoriated;
    int index;
    String siteId;
    
    /**
     * New wrappers start as favourites; the id is captured once for equals.
     */
    public NanopageSite(Site s, int idx) {
        site = s;
        isFavoriated = true;
        index = idx;
        siteId = s.getSiteId();
    }
    
    public int getIndex() {
        return index;
    }
    public String getName() {
        return site.getSiteName();
    }
    public String getCategory() {
        return site.getCategory();
    }
    public String getId() {
        return site.getSiteId();
    }
    public String getOriginalUrl() {
        return site.getOriginalUrl();
    }
    
    public boolean isFavoriated() {
        return isFavoriated;
    }
    public void setFavoriated(boolean isFavoriated) {
        this.isFavoriated = isFavoriated;
    }
    
    /**
     * Two wrappers are equal when their captured site ids match, regardless of index or favourite
     * flag; hashCode reads the id from the site again, which agrees with equals as long as the
     * site's id stays the same.
     */
    @Override
    public boolean equals(Object site) {
        if (site instanceof NanopageSite) {
        	return siteId.equals(((NanopageSite)site).siteId);
        }
        
        return false;
    }
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

	public Site getSite() {
		return site;
	}
	
	@Override
	public String toString() {
		return site.getSiteName();
	}
}
