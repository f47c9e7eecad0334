/*
 * Tallies upload and download byte counts per traffic category and per site in one process-wide
 * instance. Callers first tag a URL with addLabel, then report its transfer with log, which adds
 * the bytes to the TOTAL row, to the matching category row and to the site row under that
 * category, and in verbose mode also keeps a raw Record. Each log call uses up one label use, and
 * URLs without a label count as CAT_OTHER. Both calls do nothing until turnOn has been called.
 */
package com.dorterix.nanopage.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TrafficCounter {
	public static final int MODE_SIMPLE = 1;
	public static final int MODE_VERBOSE = 2;
	public static final String CAT_READ = "阅读";
	public static final String CAT_OFFLINE = "离线下载";
	public static final String CAT_STAT = "监测数据";
	public static final String CAT_OTHER = "其他";

	/**
	 * Raw per-request entry kept only in MODE_VERBOSE; the constructor takes upload before
	 * download.
	 */
	public static final class Record {
		String url;
		long download;
		long upload;

		public Record(String url, long upload, long download) {
			super();
			this.url = url;
			this.download = download;
			this.upload = upload;
		}
	}

	/**
	 * Category and site tag for a URL; count is how many pending log calls the tag still covers.
	 */
	static class UrlLabel {
		int count = 0;
		String category;
		String site;

		public UrlLabel(String category, String site) {
			super();
			this.category = category;
			this.site = site;
			this.count = 0;
		}
	}

	public static class CountRecord {
		public CountRecord(String name, long download, long upload) {
			super();
			this.name = name;
			this.download = download;
			this.upload = upload;
		}

		public String name;
		public long download;
		public long upload;
	}

	private static TrafficCounter sInstance = null;
	protected int mode = MODE_SIMPLE;
	protected boolean isEnabled = false;
	protected List<Record> records = null;

	private HashMap<String, UrlLabel> urlLabels = null;
	/**
	 * Index 0 is the TOTAL row and the category rows follow, as laid out by clear.
	 */
	public ArrayList<CountRecord> subTotals = null;
	/**
	 * Per-category lists of per-site counts, filled by log only for labels that name a site.
	 */
	public HashMap<String, List<CountRecord>> details = new HashMap<String, List<CountRecord>>();

	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * The collections must exist before clear runs, because clear empties and refills them.
	 */
	private TrafficCounter() {
		isEnabled = false;
		mode = MODE_SIMPLE;
		records = new LinkedList<Record>();
		details = new HashMap<String, List<CountRecord>>();
		urlLabels = new HashMap<String, UrlLabel>();
		subTotals = new ArrayList<CountRecord>();
		clear();
	}

	public synchronized static TrafficCounter getInstance() {
		if (sInstance == null)
			sInstance = new TrafficCounter();
		return sInstance;
	}

	/**
	 * mode decides whether log also keeps raw Records.
	 */
	public void turnOn(int mode) {
		isEnabled = true;
		this.mode = mode;
	}

	public void turnOff() {
		isEnabled = false;
	}

	public synchronized List<Record> getRecords() {
		return records;
	}

	/**
	 * Zeroes the counters but keeps urlLabels, so labels added earlier still apply to later log
	 * calls.
	 */
	public synchronized void clear() {
		subTotals.clear();
		subTotals.add(new CountRecord("TOTAL", 0, 0));
		subTotals.add(new CountRecord(CAT_READ, 0, 0));
		subTotals.add(new CountRecord(CAT_OFFLINE, 0, 0));
		subTotals.add(new CountRecord(CAT_STAT, 0, 0));
		subTotals.add(new CountRecord(CAT_OTHER, 0, 0));
		details.clear();
		records.clear();
	}

	/**
	 * Labelling a URL again keeps the first category and site and only raises the count; for
	 * example, two addLabel calls let two log calls use the tag before it is dropped.
	 */
	public synchronized void addLabel(String url, String category, String site) {
		if (!isEnabled)
			return;
		if (!urlLabels.containsKey(url))
			urlLabels.put(url, new UrlLabel(category, site));
		urlLabels.get(url).count++;
	}

	public synchronized void log(String url, long download, long upload) {
		if (!isEnabled)
			return;
		// An unknown URL gets a throwaway CAT_OTHER label with no site, so it counts toward TOTAL
		// and CAT_OTHER but adds no site detail.
		UrlLabel label = getLabel(url);
		Log.d("debug", url + " " + download + " " + upload + "/"
				+ label.category + "/" + label.site);
		subTotals.get(0).download += download;
		subTotals.get(0).upload += upload;
		// Adds to each row whose name equals the label's category; a category matching no row
		// still counts in TOTAL.
		for (int i = 0; i < subTotals.size(); ++i) {
			if (subTotals.get(i).name.equals(label.category)) {
				subTotals.get(i).download += download;
				subTotals.get(i).upload += upload;
				if (label.site != null) {
					if (!details.containsKey(label.category))
						details.put(label.category, new ArrayList<CountRecord>());
					List<CountRecord> recs = details.get(label.category);
					int j;
					for (j = 0; j < recs.size(); ++j) {
						if (recs.get(j).name.equals(label.site)) {
							recs.get(j).download += download;
							recs.get(j).upload += upload;
							break;
						}
					}
					// j reaches the list size only when no site row matched, so the site gets a
					// new row seeded with these bytes.
					if (j >= recs.size()) {
						recs.add(new CountRecord(label.site, download, upload));
					}
				}
			}
		}
		if (mode == MODE_VERBOSE) {
			records.add(new Record(url, upload, download));
		}
		// Uses up one label use; removeLabel ignores URLs that were never labelled.
		removeLabel(url);
	}

	UrlLabel getLabel(String url) {
		if (!urlLabels.containsKey(url))
			return new UrlLabel(CAT_OTHER, null);
		else
			return urlLabels.get(url);
	}

	/**
	 * When count falls to zero the label is dropped, so the next log of that URL falls back to
	 * CAT_OTHER.
	 */
	void removeLabel(String url) {
		if (urlLabels.containsKey(url)) {
			urlLabels.get(url).count--;
			if (urlLabels.get(url).count == 0)
				urlLabels.remove(url);
		}
	}
}
