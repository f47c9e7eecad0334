/*
 * Named, indexed group that holds a list of NanopageSite entries. siteComparator orders the sites
 * for sortSite, and categoryComparator orders categories by ascending index. Equality and hashCode
 * use the name alone.
 */
package com.i9i8.nanopage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Category {

    /*
     * Sorts sites with favorited ones first, then by index.
     */
    private static final Comparator<NanopageSite> siteComparator = new Comparator<NanopageSite>() {

	@Override
	public int compare(NanopageSite site1, NanopageSite site2) {
	    if (site1.isFavoriated() && !site2.isFavoriated()) {
		return -1;
	    }
	    if (!site1.isFavoriated() && site2.isFavoriated()) {
		return 1;
	    }
	    // Among sites with the same favorite state, ascending index decides: favorites A(2) and
	    // C(1) and plain B(0) sort to C, A, B.
	    return (site1.getIndex() - site2.getIndex());
	}

    };
    
    public static final Comparator<Category> categoryComparator = new Comparator<Category>() {

	@Override
	public int compare(Category site1, Category site2) {
	    return (site1.getIndex() - site2.getIndex());
	}

    };

    private String name;
    private int index;
    private List<NanopageSite> siteList;

    public Category(String name, int index) {
	this.name = name;
	this.index = index;
	siteList = new ArrayList<NanopageSite>();
    }

    public void addSite(NanopageSite site) {
	siteList.add(site);
    }

    public void removeSite(NanopageSite site) {
	siteList.remove(site);
    }

    public void clearSites() {
	siteList.clear();
    }

    public String getName() {
	return name;
    }

    public int getIndex() {
	return index;
    }

    /**
     * Renaming changes equals and hashCode, so a Category used in a hash set or as a map key must
     * be taken out before setName and put back afterwards.
     */
    public void setName(String name) {
	this.name = name;
    }

    /**
     * Returns the live list; sortSite and the add, remove and clear methods change it in place.
     */
    public List<NanopageSite> getSiteList() {
	return siteList;
    }

    public NanopageSite getSite(int position) {
	return siteList.get(position);
    }

    public void sortSite() {
	Collections.sort(siteList, siteComparator);
    }

    @Override
    public boolean equals(Object o) {
	if (o instanceof Category) {
	    return name.equals(((Category) o).name);
	}
	return false;
    }

    @Override
    public int hashCode() {
	return name.hashCode();
    }
}
