/*
 * Prefetch planner that turns favourite sites into a tree of download jobs and feeds them to the
 * shared JobQueue in priority order. When its queue is empty, run seeds one headline job per
 * chosen site. It then hands out up to a given number of queued entries and remembers each one by
 * URL. When the queue reports a finished URL, onFinished parses the result and either queues
 * follow-up jobs (articles, galleries, thumbnails, gallery images) or records an article as cached
 * for its site; a failure just forgets the URL.
 */
package com.i9i8.nanopage;

import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageSnippet;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

public class NanopageJobPicker implements IBackgroundJobPicker, JobQueue.JobFinishListener {
	static final int JOB_NEWS_HEADLINE		= 0;
	static final int JOB_NEWS_PAGE			= 1;
	static final int JOB_IMAGE_LIST_PAGE	= 2;
	static final int JOB_IMAGE				= 3;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used both for job expiry and for the age
	 * check in cleanup.
	 */
	private static final int DEFAULT_EXPIRE = 86400000;
	public static final String LOG_TAG		= "NanopageJobPicker";
	
	/**
	 * The PriorityQueue polls the smallest entry first, so priority 0 headlines come out before
	 * priority 1 pages and priority 4 thumbnails, and within one priority the oldest entry goes
	 * first.
	 */
	static class NanopageJobEntry implements Comparable<NanopageJobEntry> {
		public String url;
		public int type;
		public boolean needHead;
		public boolean withChannel;
		
		public int priority;		//order
		public int cachePriority;
		public long cacheExpireTime;
		public long createTimestamp;
		
		public String articleTitle;
		public String articleSummary;
		
		public Site associateSite;
		public LinkSnippet associateSnippet;
		
		@Override
		public int compareTo(NanopageJobEntry ent) {
			if (priority == ent.priority) {
				if (createTimestamp == ent.createTimestamp) {
					return 0;
				} else if (createTimestamp < ent.createTimestamp) {
					return -1;
				} else {
					return 1;
				}
			} else if (priority < ent.priority) {
				return -1;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Holds entries handed to JobQueue that are waiting for a callback, keyed by URL; a second
	 * entry with the same URL replaces the first, so only one follow-up is processed for it.
	 */
	private HashMap<String, NanopageJobEntry> outsideJob;
	private PriorityQueue<NanopageJobEntry> workList;
	
	NanopageJobPicker() {
		outsideJob = new HashMap<String, NanopageJobEntry>();
		workList = new PriorityQueue<NanopageJobEntry>();
	}
	
	@Override
	public void run(int maxJob) {
		if (workList.isEmpty()) {
			try {
				if (FavoriteManager.getInstance().favSitesInfo == null) {
					return;
				}
				
				// Works on a copy, so sorting does not reorder the manager's list.
				ArrayList<Site> favSitesInfo = 
						(ArrayList<Site>)FavoriteManager.getInstance().favSitesInfo.clone();
				
				Collections.sort(favSitesInfo, Site.visitCountComparator);
				
				int i = 0;
				for (Site site: favSitesInfo) {
					// The first site in sorted order is always taken; later sites are skipped if
					// never visited. i counts accepted sites, not loop iterations.
					if (i != 0 && site.getVisitCount() == 0) {
						continue;
					}
					
					++i;
					
					NanopageJobEntry ent = new NanopageJobEntry();
					ent.type = JOB_NEWS_HEADLINE;
					ent.url = site.getLinkSnippetListPageUrl();
					ent.needHead = true;
					ent.withChannel = false;
					ent.priority = 0;
					ent.cachePriority = 1;
					ent.cacheExpireTime = System.currentTimeMillis() + DEFAULT_EXPIRE;
					ent.createTimestamp = System.currentTimeMillis();
					ent.associateSite = site;
					
					workList.add(ent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// At most maxJob entries move from the queue to JobQueue per call; a zero or negative
		// maxJob hands out nothing.
		for (int i = 0; i < maxJob; ++i) {
			if (!workList.isEmpty()) {
				NanopageJobEntry ent = workList.poll();
				if (ent != null) {
					outsideJob.put(ent.url, ent);
					
					// The job's expiry is computed fresh from now rather than taken from the
					// entry's cacheExpireTime.
					Job job = new Job(ent.url, ent.priority, ent.cachePriority, System.currentTimeMillis() + DEFAULT_EXPIRE, ent.needHead, ent.withChannel);
					JobQueue.getInstance().addJob(job, this);
				}
			}
		}
		
		cleanup();
	}

	@Override
	public void onFinished(JobResult result) {
		// Results for URLs never handed out, or already forgotten by onFailed or cleanup, are
		// ignored.
		NanopageJobEntry jent = outsideJob.get(result.url);
		
		if (jent != null) {
			if (jent.type == JOB_NEWS_HEADLINE) {
				LinkSnippet ls = new LinkSnippet(result.url, "", "");
				HtmlResource hres = ls.makeResourceFromByteArray(result.url,
						result.data, result.expiration, result.version);
				
				if (hres instanceof LinkSnippetListPage) {
					LinkSnippetListPage list = (LinkSnippetListPage)hres;
					
					// Only the first ten snippets are followed; a page with 4 snippets yields 4
					// page jobs.
					int accept = 10;
					if (list.getSnippetCount() <= 10) {
						accept = list.getSnippetCount();
					}
					
					for (int i = 0; i < accept; ++i) {
						LinkSnippet snippet = list.getSnippet(i);
						NanopageJobEntry ent = new NanopageJobEntry();
						ent.url = snippet.getTargetUrl();
						// snippet type 2 is an image gallery
						if (snippet.getType() == LinkSnippet.TYPE_IMAGE) {
							ent.type = JOB_IMAGE_LIST_PAGE;
						} else {
							ent.type = JOB_NEWS_PAGE;
						}
						ent.needHead = true;
						ent.withChannel = false;
						if (i < 10) {
							ent.priority = 1;
							ent.cachePriority = 0;
						} else {
							ent.priority = 2;
							ent.cachePriority = 1;
						}
						ent.cacheExpireTime = System.currentTimeMillis() + DEFAULT_EXPIRE;
						ent.createTimestamp = System.currentTimeMillis();
						ent.associateSite = jent.associateSite;
						ent.articleTitle = snippet.getTitle();
						ent.articleSummary = snippet.getSummary();
						ent.associateSnippet = snippet;
						
						workList.add(ent);
						
						// Each followed snippet with a non-empty thumbnail also gets an image job
						// at priority 4, behind all pending pages.
						String thumbUrl = snippet.getThumbnailUrl();
						if (thumbUrl != null && !thumbUrl.equals("")) {
							ent = new NanopageJobEntry();
							ent.url = thumbUrl;
							ent.type = JOB_IMAGE;
							ent.needHead = false;
							ent.withChannel = false;
							ent.priority = 4;
							ent.cachePriority = 4;
							ent.cacheExpireTime = System.currentTimeMillis() + DEFAULT_EXPIRE;
							ent.createTimestamp = System.currentTimeMillis();
							
							workList.add(ent);
						}
					}
				}
			} else if (jent.type == JOB_NEWS_PAGE) {
				// Locking the site object serializes this update with any other code that
				// synchronizes on the same site.
				synchronized (jent.associateSite) {
					jent.associateSite.addCachedItem(jent.associateSnippet);
				}
			} else if (jent.type == JOB_IMAGE_LIST_PAGE) {
				LinkSnippet ls = new LinkSnippet(result.url, "", "");
				HtmlResource hres = ls.makeResourceFromByteArray(result.url,
						result.data, result.expiration, result.version);
				
				if (hres instanceof ImageSnippetListPage) {
					ImageSnippetListPage images = (ImageSnippetListPage)hres;
					
					// A gallery contributes only its first image, and none if it is empty.
					int accept = 1;
					if (images.getSnippetCount() <= 1) {
						accept = images.getSnippetCount();
					}
					
					for (int i = 0; i < accept; ++i) {
						ImageSnippet snippet = images.getSnippet(i);
						NanopageJobEntry ent = new NanopageJobEntry();
						ent.url = snippet.getUrl();
						ent.type = JOB_IMAGE;
						ent.needHead = false;
						ent.withChannel = false;
						ent.priority = 1;
						ent.cachePriority = 1;
						ent.cacheExpireTime = System.currentTimeMillis() + DEFAULT_EXPIRE;
						ent.createTimestamp = System.currentTimeMillis();
						
						workList.add(ent);
					}
				}
			}
			
			// Removed last, so every branch, including results that do not parse, releases the
			// tracking entry.
			outsideJob.remove(result.url);
		}
	}

	@Override
	public void onFailed(String url) {
		outsideJob.remove(url);
	}

	/**
	 * Removes from the tracking map the URLs of queued entries created more than a day ago; the
	 * entries themselves stay in the queue.
	 */
	private void cleanup() {
		Iterator<NanopageJobEntry> iter = workList.iterator();
		while (iter.hasNext()) {
			NanopageJobEntry ent = iter.next();
			if (ent.createTimestamp + DEFAULT_EXPIRE < System.currentTimeMillis()) {
				outsideJob.remove(ent.url);
			}
		}
	}
}
