package com.i9i8.nanopage;

import android.content.Context;

import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.WebClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's registry of shared objects (pages, site lists, update info) and its one WebClient.
 */
public class AppRuntime {
	private static final AppRuntime sInstance = new AppRuntime();
	private static final WebClient sWebClient = new WebClient();

	private final HashMap<String, Object> mObjects = new HashMap<String, Object>();
	private PrefetchController mPrefetcher = null;

	public static AppRuntime getInstance() {
		return sInstance;
	}

	/**
	 * Not inited until Utils.initWebClientIfNecessary has run.
	 */
	public static WebClient getWebClient() {
		return sWebClient;
	}

	public synchronized void register(String key, Object value) {
		mObjects.put(key, value);
	}

	public synchronized Object get(String key) {
		return mObjects.get(key);
	}

	public synchronized void remove(String key) {
		mObjects.remove(key);
	}

	/**
	 * The user reads item index of page: the next PreferencesStore.prefetchCount items are fetched
	 * in the background, ahead of any earlier ones still queued.
	 */
	public synchronized void reportUserLocation(int level, LinkSnippetListPage page, int index, Context context) {
		int count = Math.min(PreferencesStore.prefetchCount, page.getSnippetCount() - index - 1);
		if (count <= 0) {
			return;
		}
		if (mPrefetcher == null) {
			mPrefetcher = new PrefetchController();
			mPrefetcher.start();
		}
		mPrefetcher.addJobsFront(new ArrayList<LinkSnippet>(page.getSnippets(index + 1, count)));
	}
}
