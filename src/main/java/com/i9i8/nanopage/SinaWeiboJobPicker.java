/*
 * Turns the current Weibo entries into background image-fetch jobs and feeds them to the shared
 * JobQueue a few at a time. When the local work list is empty, run queues the image URL of each
 * entry whose text is under 50 characters. It then polls up to n entries, records each one in the
 * outstanding map keyed by URL, and submits a Job with this picker as listener. onFinished and
 * onFailed drop that URL from the map.
 */
package com.i9i8.nanopage;

import com.i9i8.nanopage.NanopageJobPicker.NanopageJobEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;

public class SinaWeiboJobPicker implements IBackgroundJobPicker, JobQueue.JobFinishListener {
  /**
   * 86400000 ms is 24 hours; it sets job expiry and ages queued entries in cleanup.
   */
  private static final int DEFAULT_EXPIRE = 86400000;

  /**
   * Jobs handed to JobQueue and not yet reported back, keyed by URL; a later entry with the same
   * URL overwrites the earlier one.
   */
  private HashMap<String, NanopageJobEntry> outsidJob;
  private PriorityQueue<NanopageJobEntry> workList;

  static final int JOB_NEWS_HEADLINE = 0;
  static final int JOB_NEWS_PAGE = 1;
  static final int JOB_IMAGE_LIST_PAGE = 2;
  static final int JOB_IMAGE = 3;

  SinaWeiboJobPicker() {
    outsidJob = new HashMap<String, NanopageJobEntry>();
    workList = new PriorityQueue<NanopageJobEntry>();
  }

  public void run(int n) {
    if (workList.isEmpty()) {
      try {
        ArrayList<SinaWeiboEntry> entries;
        entries = SinaWeiboActivity.getWeiboEntry();
        if (entries == null || entries.isEmpty()) return;

        for (SinaWeiboEntry entry : entries) {
          if (entry.text.length() < 50) {
            NanopageJobEntry job = new NanopageJobEntry();
            job.url = entry.imageUrl;
            job.needHead = false;
            job.withChannel = false;
            job.priority = 1;
            job.cachePriority = 1;
            job.cacheExpireTime = System.currentTimeMillis() + DEFAULT_EXPIRE; 
            job.createTimestamp = System.currentTimeMillis();
            workList.add(job);
          }
        }
      } catch (Exception e) {
        e.printStackTrace(); 
      }
    }


    for (int i = 0; i < n && !workList.isEmpty(); i++) {
      NanopageJobEntry entry = workList.poll();
      if (entry != null) {
        outsidJob.put(entry.url, entry);
        Job job = new Job(entry.url, entry.priority,
            entry.cachePriority,
            System.currentTimeMillis() + DEFAULT_EXPIRE);
        JobQueue.getInstance().addJob(job, this);
      }
    }

    cleanup();
  }

  public void onFinished(JobResult result) {
    NanopageJobEntry entry = outsidJob.get(result.url);
    if (entry != null) {
      outsidJob.remove(entry.url);
    }
  }

  public void onFailed(String url) {
    outsidJob.remove(url);
    return;
  }

  /**
   * Drops from the outstanding map the URL of any still-queued entry created more than
   * DEFAULT_EXPIRE ago; the work list itself is left unchanged.
   */
  private void cleanup() {
    HashSet<NanopageJobEntry> remove = new HashSet<NanopageJobEntry>();
    Iterator<NanopageJobEntry> it = workList.iterator();
    while (it.hasNext()) {
      NanopageJobEntry entry = it.next();
      if (entry.createTimestamp + DEFAULT_EXPIRE < System.currentTimeMillis()) {
        outsidJob.remove(entry.url);
      }
    }
  }
}
