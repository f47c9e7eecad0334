package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.feed.FeedSite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline copies in the download folder, one folder each. A site copy holds "meta" (UTF-8
 * key=value lines: site_id, site_name, original_url, result_type, entry, time in epoch ms) and
 * its pages; a feed copy holds "index.feed.xml" and "feedmeta" (site_name, original_url).
 */
public class OfflineModeHelper {
	private static final String LOG_TAG = "OfflineModeHelper";
	static final String META_FILE = "meta";
	static final String FEED_META_FILE = "feedmeta";
	static final String FEED_FILE = "index.feed.xml";

	/**
	 * True when dir holds a readable meta naming a site id and an entry page that exists.
	 */
	public static boolean isValidOfflineFile(File dir) {
		return readSite(dir) != null;
	}

	/**
	 * One Site (or FeedSite) per valid folder below downloadPath, by folder name; empty when the
	 * folder is missing.
	 */
	public static List<Site> scanOfflineDownloadDir(String downloadPath) {
		List<Site> sites = new ArrayList<Site>();
		File[] dirs = new File(downloadPath).listFiles();
		if (dirs == null) {
			return sites;
		}
		Arrays.sort(dirs);
		for (File dir : dirs) {
			Site site = dir.isDirectory() ? readSite(dir) : null;
			if (site != null) {
				sites.add(site);
			}
		}
		return sites;
	}

	/**
	 * The offline site a stored file: URL belongs to (the URL of any file in its folder); null
	 * when that folder holds no valid copy.
	 */
	public static Site getOfflineSite(String offlineUrl) {
		if (offlineUrl == null || !offlineUrl.startsWith("file:")) {
			return null;
		}
		return readSite(new File(offlineUrl.substring("file:".length())).getParentFile());
	}

	public static void writeMetaFile(File metaFile, String siteName, String url) throws IOException {
		String meta = "site_name=" + siteName + "\noriginal_url=" + url + "\n";
		FileOutputStream out = new FileOutputStream(metaFile);
		try {
			out.write(meta.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	private static Site readSite(File dir) {
		if (dir == null) {
			return null;
		}
		try {
			File feed = new File(dir, FEED_FILE);
			File feedMeta = new File(dir, FEED_META_FILE);
			if (feed.isFile() && feedMeta.isFile()) {
				Map<String, String> meta = readMeta(feedMeta);
				Site site = new FeedSite(meta.get("site_name"), "file://" + feed.getAbsolutePath());
				site.setLastUpdateTime(new Date(feed.lastModified()));
				return site;
			}
			File metaFile = new File(dir, META_FILE);
			if (!metaFile.isFile()) {
				return null;
			}
			Map<String, String> meta = readMeta(metaFile);
			String entry = meta.get("entry");
			if (meta.get("site_id") == null || entry == null || !new File(dir, entry).isFile()) {
				return null;
			}
			Site site = new Site(meta.get("site_id"), meta.get("site_name"), null,
					"file://" + new File(dir, entry).getAbsolutePath(), meta.get("original_url"), null);
			site.setOfflineResultType(meta.get("result_type"));
			String time = meta.get("time");
			site.setLastUpdateTime(new Date(time != null ? Long.parseLong(time) : metaFile.lastModified()));
			return site;
		} catch (IOException | NumberFormatException e) {
			Log.e(LOG_TAG, "bad offline copy in " + dir + ": " + e);
			return null;
		}
	}

	private static Map<String, String> readMeta(File f) throws IOException {
		Map<String, String> meta = new HashMap<String, String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8.newDecoder()));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					meta.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} finally {
			in.close();
		}
		return meta;
	}
}
